/*
 * Lets the user tick one or more backup files and search them for text. Once files are loaded into
 * mBackupFiles, updateAdapter sorts them and copies them into the adapter, so adapter positions
 * match indices in mBackupFiles.Files. Search maps the checked positions back to files, hands them
 * to BackupFileHelper, and opens the subclass's result activity with the search text as an intent
 * extra.
 */
package com.mirazo.BackupRestoreCommon;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SearchActivity extends ProtectedListActivity
{
    private EditText mSearchEditText;
    /**
     * loadDataFromProvider replaces this with a new result object, so the adapter does not see the
     * new files until updateAdapter copies them in.
     */
    private BackupFileListResult mBackupFiles = null;
    private BackupFileListAdapter mAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.search);
        this.setTitle(R.string.button_search);
        
        // Gives the adapter a list to bind before any files are loaded.
        this.mBackupFiles = new BackupFileListResult();
        
        // Create adapter
        this.mAdapter = new BackupFileListAdapter(this, R.layout.list_item_multiple,
                this.mBackupFiles.Files, true);
        
        this.setListAdapter(this.mAdapter);
        
        // Allow multiple selection in list view
        this.refreshView();
        this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        ((ImageButton) this.findViewById(R.id.search_view_search_button))
                .setOnClickListener(new View.OnClickListener()
                {
                    
                    public void onClick(View v)
                    {
                        SearchActivity.this.startSearch();
                    }
                    
                });
        
        this.mSearchEditText = (EditText) this.findViewById(R.id.search_view_search_edittext);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.search, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        if (item.getItemId() == R.id.menu_search_select_all)
        {
            ListView listView = this.getListView();
            // Checks each position up to the file count. Positions equal list indices because
            // updateAdapter adds the files in list order.
            for (int counter = 0; counter < this.mBackupFiles.Files.size(); counter++)
            {
                // Select all items
                listView.setItemChecked(counter, true);
            }
        } else if (item.getItemId() == R.id.menu_search_unselect_all)
        {
            ListView listView = this.getListView();
            for (int counter = 0; counter < this.mBackupFiles.Files.size(); counter++)
            {
                // Uncheck all items
                listView.setItemChecked(counter, false);
            }
        } else
        {
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    @Override
    protected String getWaitMessage()
    {
        return getString(R.string.analysing_file);
    }
    
    @Override
    protected void loadDataFromProvider() throws CustomException
    {
        this.mBackupFiles = BackupFileHelper.Instance().getBackupFilesInDefaultFolder(this, false);
        LogHelper.logDebug("Backup Files loaded: " + this.mBackupFiles.Files.size());
    }
    
    @Override
    protected void notifyDataSetChanged()
    {
        if (this.mAdapter != null)
        {
            this.mAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    protected void setupDataInAdapter()
    {
        this.updateAdapter();
    }
    
    protected abstract Intent createSearchResultIntent();
    
    private void openSearchResult(String searchText)
    {
        // Open result in new activity
            Intent intent = createSearchResultIntent();
            intent.putExtra("SearchText", this.mSearchEditText.getText().toString());
            this.startActivity(intent);
    }
    
    private void startSearch()
    {
        // With an empty search box the button does nothing and shows no message.
        if (this.mSearchEditText.getText().length() != 0)
        {
            // The checked positions can include entries whose value is false, for items that were
            // checked and then unchecked, so each value is tested.
            SparseBooleanArray checkItems = this.getListView().getCheckedItemPositions();
            List<BackupFile> selectedFiles = new ArrayList<BackupFile>();
            
            if (checkItems.size() > 0)
            {
                for (int i = 0; i < checkItems.size(); i++)
                {
                    if (checkItems.valueAt(i) == true)
                    {
                        selectedFiles.add(this.mBackupFiles.Files.get(checkItems.keyAt(i)));
                    }
                }
            }
            
            if (selectedFiles.size() > 0)
            {
                // The selected files are passed through the BackupFileHelper singleton rather than
                // the intent, and only the search text goes into the extra.
                BackupFileHelper.Instance().setSelectedFiles(selectedFiles);
                this.openSearchResult(this.mSearchEditText.getText().toString());
            } else
            {
                AlertDialogHelper.DisplayMessage(this, this
                        .getString(R.string.select_file_to_be_searched));
            }
        }
    }
    
    private void updateAdapter()
    {
        // The adapter and the checked positions are cleared, so a shorter or empty reload leaves
        // nothing stale. Files is sorted in place before copying, which keeps list indices equal
        // to adapter positions, as startSearch needs.
        this.getListView().clearChoices();
        this.mAdapter.clear();
        if (this.mBackupFiles != null && this.mBackupFiles.Files.size() > 0)
        {
            Collections.sort(this.mBackupFiles.Files);
            
            int size = this.mBackupFiles.Files.size();
            for (int i = 0; i < size; i++)
            {
                this.mAdapter.add(this.mBackupFiles.Files.get(i));
            }
        }
        this.mAdapter.notifyDataSetChanged();
    }
}
