package com.mirazo.BackupRestoreCommon;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.IStringCallBack;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.NonDismissingAlertDialog;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackupFileHelper {
    /**
     * The single shared instance handed out by Instance(); every field below is process-wide state
     * seen by all callers.
     */
    private static BackupFileHelper mInstance = new BackupFileHelper();

    /**
     * Extension every backup must carry: listings pick up only names ending in it, and fixFileName
     * and the name builders append it.
     */
    public static final String FileNameSuffix = ".xml";
    /**
     * Marks a path string as a content Uri rather than a file system path; almost every method
     * branches on this prefix.
     */
    public static final String ContentProviderUriPrefix = "content://";

    /**
     * Request codes passed to startActivityForResult and dispatched by processActivityResult, so
     * the hosting activity must forward its onActivityResult here unchanged. The first is for the
     * app's own folder activity, the second for the system document tree picker.
     */
    static final int FolderRequestCode = 1;
    static final int LollipopStorageRequestCode = 2;

    /**
     * Results of getFolderWriteResult; the dialogs only compare against
     * FolderWriteResultSuccessful, so both failure values lead to the same prompt.
     */
    private static final int FolderWriteResultSuccessful = 0;
    private static final int FolderWriteResultFailed = 1;
    private static final int FolderWriteResultFailedKitkat = 2;

    /**
     * Start of every temp attachment name built by getTempFile.
     */
    private static final String AttachmentPrefix = "_temp_attachment_";

    /**
     * Set by cancelSearch and read between folders in getBackupFilesInOtherFolders, which resets
     * it to false when a search starts.
     */
    private boolean mCancelFileSearch = false;
    /**
     * Holds the prefix from initialize plus "-": prefix "data" becomes "data-", giving new names
     * of the form "data-<date>.xml".
     */
    private String mFileNamePrefix = "";
    /**
     * Root element name that getRecordsCount and isValidBackupFile look for (case-insensitive);
     * null until initialize runs, so until then no file is recognised.
     */
    private String mRootElementName;
    private String mDefaultArchiveFileName = "";
    private String mDefaultBackupFolderName = "";
    private BackupFile mCurrentBackupFile;
    private List<BackupFile> mSelectedFiles;
    /**
     * Cached answer of the one-time direct SD card write test. The Initialized flag is set before
     * the test, so the test runs at most once per process, and if that first call gets an empty
     * path the cached answer stays false.
     */
    private boolean mCanWriteToSdCardDirectly = false;
    private boolean mCanWriteToSdCardDirectlyInitialized = false;
    /**
     * Callback saved by the public showBackupFolderDialog so that processActivityResult can pass
     * it on after a picker activity returns.
     */
    private IStringCallBack mFolderSelectionCallBack;
    /**
     * Static list of every temp attachment File handed out by getTempFile; deleteAttachmentFiles
     * deletes those still on disk, and the entries stay in the list afterwards.
     */
    private static List<File> mTempAttachmentFiles = new ArrayList<File>();

    /**
     * Resolves symlinks and relative parts through getCanonicalPath; when that throws IOException
     * the absolute path is returned instead, so callers get a path rather than an exception.
     */
    public static String getCanonicalPath(final File file) {
        String filePath = "";

        try {
            filePath = file.getCanonicalPath();
        }
        catch (IOException ex) {
            LogHelper.logDebug("Couldn't get CanonicalPath of File: " + file, ex);
            filePath = file.getAbsolutePath();
        }

        return filePath;
    }

    /**
     * Formats the size of the named file through the long overload. File.length returns 0 for a
     * missing file, so a missing file shows "0 B"; only an exception, such as a null name, gives
     * "N/A".
     */
    public static String getFileSize(final String filename) {
        String fileSize;

        try {
            File file = new File(filename);
            fileSize = getFileSize(file.length());
        }
        catch (Exception e1) {
            fileSize = "N/A";
            LogHelper.logError("Couldn't get size for file: " + filename, e1);
        }

        return fileSize;
    }

    public static BackupFileHelper Instance() {
        return mInstance;
    }

    /**
     * Converts a byte count to text in base 1024, with one decimal place for KB and above;
     * anything under 1024 is shown as whole bytes, such as "512 B".
     */
    private static String getFileSize(final long fileSizeInBytes) {
        String fileSize;

        int unit = 1024;

        if (fileSizeInBytes < unit) {
            fileSize = fileSizeInBytes + " B";
        }
        else {
            // exp is the power of 1024 that fits: for 1536 bytes log(1536)/log(1024) is about
            // 1.06, so exp is 1, pre is 'K' and 1536/1024 gives "1.5 KB"; 5,000,000 bytes gives
            // exp 2 and "4.8 MB".
            int exp = (int) (Math.log(fileSizeInBytes) / Math.log(unit));
            char pre = ("KMGTPE").charAt(exp - 1);
            // Locale.US keeps the decimal separator a dot whatever the device language is.
            fileSize = String.format(Locale.US, "%.1f %sB", fileSizeInBytes / Math.pow(unit, exp), pre);
        }

        return fileSize;
    }

    public boolean backupExists(final Context context, final String filePath) {
        boolean exists;

        if (SdkHelper.hasLollipop() && filePath.startsWith(ContentProviderUriPrefix)) {
            Uri fileUri = Uri.parse(filePath);
            DocumentFile file = DocumentFile.fromSingleUri(context, fileUri);

            exists = file.exists();
        }
        else {
            File file = new File(filePath);
            exists = file.exists();
        }

        return exists;
    }

    /**
     * Stops getBackupFilesInOtherFolders before it scans the next folder; the folder already being
     * listed still finishes.
     */
    public void cancelSearch() {
        mCancelFileSearch = true;
    }

    public InputStream createInputStream(final Context context, final String fileName) throws FileNotFoundException {
        InputStream stream = null;

        if (fileName.startsWith(ContentProviderUriPrefix)) {
            Uri fileUri = Uri.parse(fileName);

            stream = context.getContentResolver().openInputStream(fileUri);
        }
        else {
            File file = new File(fileName);
            stream = new FileInputStream(file);
        }

        return stream;
    }

    /**
     * Same split as createInputStream, for writing; a FileOutputStream truncates an existing file,
     * and the caller must close the stream.
     */
    public OutputStream createOutputStream(final Context context, final String fileName) throws FileNotFoundException {
        OutputStream outputStream = null;
        if (fileName.startsWith(ContentProviderUriPrefix)) {
            Uri documentUri = Uri.parse(fileName);
            outputStream = context.getContentResolver().openOutputStream(documentUri);
        }
        else {
            File file = new File(fileName);
            outputStream = new FileOutputStream(file);
        }

        return outputStream;
    }

    /**
     * Goes through deleteFile so files on a KitKat SD card take the MediaStore route; the first
     * exception stops the loop and is only logged, so later files are left in place.
     */
    public void deleteAttachmentFiles(final Context context) {
        try {
            if ((mTempAttachmentFiles != null) && (mTempAttachmentFiles.size() > 0)) {
                for (File fileToDelete : mTempAttachmentFiles) {
                    if (fileToDelete.exists()) {
                        deleteFile(context, fileToDelete.getAbsolutePath());
                    }
                }
            }
        }
        catch (Exception ex) {
            LogHelper.logError("Couldn't delete temp attachment files", ex);
        }
    }

    /**
     * Returns true only when something was removed; a missing file or document returns false
     * without an error.
     */
    public boolean deleteFile(final Context context, final String fileName) throws IOException {
        boolean deleteResult = false;

        if (SdkHelper.hasLollipop() && fileName.startsWith(ContentProviderUriPrefix)) {
            Uri fileUri = Uri.parse(fileName);
            DocumentFile file = DocumentFile.fromSingleUri(context, fileUri);

            if (file.exists()) {
                deleteResult = file.delete();
            }
        }
        else {
            File file = new File(fileName);
            if (file.exists()) {
                // File paths that sit on a KitKat SD card without direct write access are deleted
                // through MediaFileHelper; this check may run the one-time write test on the card
                // root.
                boolean isFileKitkatSdCard = isFileNotDirectlyWritable(context, file);

                if (isFileKitkatSdCard) {
                    deleteResult = MediaFileHelper.Instance().delete(context, file);
                }
                else {
                    deleteResult = file.delete();
                }
            }
        }
        return deleteResult;
    }

    /**
     * Deletes the files in list order and counts the outcomes: a delete that returns false counts
     * as failed, but an IOException turns into CustomException and ends the batch, so files
     * already deleted stay deleted and no result comes back. For three files where only the second
     * returns false: total 3, successful 2, failed 1.
     */
    public OperationResult deleteFiles(final Context context, final List<BackupFile> backupFiles) throws CustomException {
        OperationResult deleteResult = new OperationResult();
        String fileName;
        int failedCount = 0;
        int successfulCount = 0;
        int totalCount = 0;

        for (BackupFile backupFile : backupFiles) {
            totalCount++;
            fileName = backupFile.getFullPath();
            boolean result = false;

            try {
                result = deleteFile(context, fileName);
            }
            catch (IOException e) {
                LogHelper.logError("Couldn't delete file: " + fileName, e);
                throw new CustomException(e.getMessage());
            }

            if (result) {
                successfulCount++;
            }
            else {
                failedCount++;
            }
        }

        deleteResult.setFailed(failedCount);
        deleteResult.setSuccessful(successfulCount);
        deleteResult.setTotal(totalCount);

        return deleteResult;
    }

    /**
     * Deletes backups in the configured folder whose last-modified value is below
     * deleteFilesBeforeDate, which must use the same units as BackupFile.getLastModified (filled
     * from lastModified, milliseconds since the epoch). The returned count includes every delete
     * call that didn't throw, whatever it returned.
     */
    public Integer deleteOldFiles(final long deleteFilesBeforeDate, final Context context) throws CustomException {
        Integer deletedFileCount;
        BackupFileListResult files = getBackupFilesInDefaultFolder(context, false);

        if (!files.HasFiles) {
            deletedFileCount = 0;
        }
        else {
            deletedFileCount = 0;
            for (BackupFile fileToDelete : files.Files) {
                if (fileToDelete.getLastModified() < deleteFilesBeforeDate) {
                    // Names starting with "_" are exempt from clean-up.
                    if (!fileToDelete.getFileName().startsWith("_")) {
                        try {
                            deleteFile(context, fileToDelete.getFullPath());
                        }
                        catch (IOException e) {
                            LogHelper.logError("Couldn't delete file: " + fileToDelete.getFullPath(), e);
                            throw new CustomException(e.getMessage());
                        }
                        deletedFileCount++;
                    }
                }
            }
        }

        return deletedFileCount;
    }

    /**
     * Turns typed text into a file name: each \ / : * ? " < > | or newline becomes "_", and ".xml"
     * is appended if missing. For example "my:backup" becomes "my_backup.xml", while "" or ".XML"
     * falls back to defaultNameIfEmpty. A null input throws.
     */
    public String fixFileName(final String fileNameToFix, final String defaultNameIfEmpty) {
        String fixedFileName = fileNameToFix;

        fixedFileName = fixedFileName.replaceAll("[\\\\/:*?\"<>|\n]", "_");

        if (!fixedFileName.endsWith(FileNameSuffix)) {
            fixedFileName = fixedFileName + FileNameSuffix;
        }

        // Empty input has turned into ".xml" by this point, which the equalsIgnoreCase test
        // catches.
        if (TextUtils.isEmpty(fixedFileName) || fixedFileName.equalsIgnoreCase(FileNameSuffix)) {
            fixedFileName = defaultNameIfEmpty;
        }

        return fixedFileName;
    }

    /**
     * Archive mode always writes to one name, taken from the "Archive Filename" preference and
     * defaulting to prefix + ".xml" from initialize.
     */
    public String getBackupArchiveFileName(final Context context) {
        return PreferenceHelper.getStringPreference(context, "Archive Filename", mDefaultArchiveFileName);
    }

    /**
     * The "Use Archive Mode" preference picks between the single fixed archive name and a new
     * dated name for each backup.
     */
    public String getBackupFileName(final Context context) {
        String backupFileName = "";

        if (PreferenceHelper.getBooleanPreference(context, "Use Archive Mode")) {
            backupFileName = getBackupArchiveFileName(context);
        }
        else {
            backupFileName = getBackupNewFileName(context);
        }

        return backupFileName;
    }

    /**
     * Lists the folder from getBackupFolder, which falls back to the default folder when none is
     * saved.
     */
    public BackupFileListResult getBackupFilesInDefaultFolder(final Context context, final boolean getFolders) {
        return getBackupFilesInFolder(context, getBackupFolder(context), getFolders);
    }

    /**
     * Lists backups in a folder given as a tree Uri or a file path; with getFolders true, writable
     * subfolders are listed too. Each file entry carries its size text and a record count read
     * from the start of the file, so listing opens every backup. HasFiles turns true only for
     * files, never for folders alone.
     */
    @SuppressLint("NewApi")
    public BackupFileListResult getBackupFilesInFolder(final Context context, final String folderName, final boolean getFolders) {
        final BackupFileListResult fileList = new BackupFileListResult();
        final List<BackupFile> listToReturn = new ArrayList<BackupFile>();

        if (SdkHelper.hasLollipop() && folderName.startsWith(ContentProviderUriPrefix)) {
            DocumentFile pickedDir = getDocumentFileFromTreeUri(context, folderName);

            for (DocumentFile file : pickedDir.listFiles()) {
                // An entry qualifies either as a writable directory when folders are wanted, or as
                // any file whose name ends with ".xml".
                if ((getFolders && file.isDirectory() && file.canWrite()) || (file.isFile() && file.getName().endsWith(FileNameSuffix))) {
                    if (file.isDirectory()) {
                        listToReturn.add(new BackupFile(folderName, file.getName(), file.lastModified(), true));
                    }
                    else {
                        // For a document the full path is its own document Uri, so
                        // createInputStream can later open it through the ContentResolver.
                        String fileFullPath = file.getUri().toString();
                        listToReturn.add(new BackupFile(folderName, file.getName(), file.lastModified(), false, getFileSize(file.length()), getRecordsCount(context, fileFullPath)));
                    }
                    if (file.isFile()) {
                        fileList.HasFiles = true;
                    }
                }
            }
        }
        else {
            File baseDir = new File(folderName);

            // listFiles serves only as a walk over the folder: the filter records matches in
            // listToReturn and returns false, so the array it returns is empty and ignored. Unlike
            // the document branch, hidden entries are skipped here.
            baseDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File file) {
                    String fileFullPath;

                    if (!file.isHidden() && (((getFolders && file.isDirectory()) && file.canWrite()) || (file.isFile() && file.getName().endsWith(FileNameSuffix)))) {

                        if (file.isDirectory()) {
                            listToReturn.add(new BackupFile(folderName, file.getName(), file.lastModified(), true));
                        }
                        else {
                            fileFullPath = file.getAbsolutePath();
                            listToReturn.add(new BackupFile(folderName, file.getName(), file.lastModified(), false, getFileSize(fileFullPath), getRecordsCount(context, fileFullPath)));
                        }

                        if (file.isFile()) {
                            fileList.HasFiles = true;
                        }
                    }
                    return false;
                }
            });
        }
        // Files is an empty list rather than null when nothing matched.
        fileList.Files = listToReturn;
        return fileList;
    }

    /**
     * Scans the folders from getProbableFoldersWithBackups in order and returns the first listing
     * that holds at least one backup file; when none does, or the search is cancelled, an empty
     * result comes back.
     */
    public BackupFileListResult getBackupFilesInOtherFolders(final Context context) {
        List<File> folderList;
        File baseFolder;
        mCancelFileSearch = false;

        folderList = getProbableFoldersWithBackups();

        BackupFileListResult listResult;
        if (folderList.size() > 0) {

            // The cancel flag is read before each folder, so cancelSearch takes effect at the next
            // iteration.
            for (int x = 0; ((x < folderList.size()) && (!mCancelFileSearch)); x++) {
                baseFolder = folderList.get(x);
                listResult = getBackupFilesInFolder(context, baseFolder.getAbsolutePath(), false);

                if (listResult.HasFiles) {
                    return listResult;
                }
            }

            return new BackupFileListResult();
        }

        return new BackupFileListResult();
    }

    /**
     * File paths get a trailing "/" because other code, such as swapFiles, builds paths by plain
     * concatenation: "/sdcard/Backups" becomes "/sdcard/Backups/". Uris are left as they are,
     * since an added slash would change the Uri.
     */
    public String getBackupFolder(final Context context) {
        String folderName = PreferenceHelper.getStringPreference(context, "Backup Folder");

        if (!TextUtils.isEmpty(folderName)) {
            if ((!folderName.endsWith("/")) && !folderName.startsWith(ContentProviderUriPrefix)) {
                folderName = folderName + "/";
            }
        }
        else {
            folderName = getDefaultBackupFolder();
        }

        return folderName;
    }

    /**
     * The date pattern comes from the "Filename Date Format" preference, or from the default
     * string resource when that is empty; an invalid pattern makes SimpleDateFormat throw
     * IllegalArgumentException. With prefix "data-" the result is "data-" + formatted date +
     * ".xml".
     */
    public String getBackupNewFileName(final Context context) {
        String fileNameFormat = PreferenceHelper.getStringPreference(context, "Filename Date Format");
        String dateFormat;
        String dateString;
        SimpleDateFormat sdf;

        if (TextUtils.isEmpty(fileNameFormat)) {
            dateFormat = context.getString(R.string.default_date_format);
        }
        else {
            dateFormat = fileNameFormat;
        }

        // Locale.US keeps digits and month names the same whatever language the device uses.
        sdf = new SimpleDateFormat(dateFormat, Locale.US);
        dateString = sdf.format(new Date());

        return mFileNamePrefix + dateString + FileNameSuffix;
    }

    /**
     * Tries to create a test file in the given storage root and caches whether that worked; later
     * calls return the cached answer whatever path they pass.
     */
    public boolean getCanWriteToSdCardDirectly(final Context context, final String externalStoragePath) {
        boolean canWrite;

        if (mCanWriteToSdCardDirectlyInitialized) {
            canWrite = mCanWriteToSdCardDirectly;
        }
        else {
            // Marking the test as done before running it means a failing test is not repeated.
            mCanWriteToSdCardDirectlyInitialized = true;
            if (!TextUtils.isEmpty(externalStoragePath)) {
                File tempFile =
                        new File(externalStoragePath + File.separatorChar + "_backup_restore_temp_file.txt");
                try {
                    // createNewFile returning false because the file already exists still counts
                    // as writable, since no exception was thrown.
                    tempFile.createNewFile();
                    mCanWriteToSdCardDirectly = true;
                }
                catch (Exception ex) {
                    LogHelper.logError("Error Creating Test File");

                    String exMessage = ex.getMessage();

                    if (!TextUtils.isEmpty(exMessage)) {
                        // Any of these variations of the error means the storage is not writable
                        if (exMessage.contains("EACCES") || exMessage.contains("EROFS") || (exMessage.toLowerCase(Locale.US).contains("permission denied"))) {
                            mCanWriteToSdCardDirectly = false;
                        }
                        else {
                            mCanWriteToSdCardDirectly = true;
                        }
                    }
                    else {
                        mCanWriteToSdCardDirectly = true;
                    }
                }
                finally {
                    // The test file is removed whatever the outcome, and a failed removal is only
                    // logged.
                    try {
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                    catch (Exception ex1) {
                        LogHelper.logDebug("Couldn't delete temp file:" + tempFile.getAbsolutePath(), ex1);
                    }
                }
            }
            canWrite = mCanWriteToSdCardDirectly;
        }
        return canWrite;
    }

    public BackupFile getCurrentBackupFile() {
        return mCurrentBackupFile;
    }

    /**
     * Builds primary external storage + "/" + folder name + "/". Before initialize the folder name
     * is empty, which gives a path ending in two slashes.
     */
    public String getDefaultBackupFolder() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mDefaultBackupFolderName + "/";
    }

    /**
     * Only a content Uri on Lollipop and later is mapped; any other input comes back unchanged. If
     * a candidate file is found but its size or modification time differs, the result is null, so
     * callers must handle null as well as an unchanged Uri.
     */
    public String getDirectFilePath(final Context context, final String filePath) {
        String directPath = filePath;

        if (SdkHelper.hasLollipop() && filePath.startsWith(ContentProviderUriPrefix)) {
            // Map a content:// document Uri back to a file system path by looking for
            // a file with the same size and modification time
            try {
                LogHelper.logDebug("Trying to find direct path of: " + filePath);

                Uri fileUri = Uri.parse(filePath);
                DocumentFile file = DocumentFile.fromSingleUri(context, fileUri);
                String safPart;
                String sdCardPart;
                String filePathPart;
                String partToFind;

                if ((file != null) && (file.exists())) {
                    // The last path segment of a document Uri has the form "<volume>%3A<path>",
                    // with "%2F" for each slash in the path. For
                    // ".../document/primary%3ABackups%2Fa.xml" the volume is "primary" and the
                    // path is "Backups/a.xml", which is then looked for under the primary external
                    // storage.
                    int pos = filePath.lastIndexOf('/');

                    if (pos > 0) {
                        safPart = filePath.substring(pos + 1);
                        pos = safPart.indexOf("%3A");
                        if (pos > 0) {
                            sdCardPart = safPart.substring(0, pos);
                            filePathPart = safPart.substring(pos + 3);
                            filePathPart = filePathPart.replace("%2F", "/");
                            filePathPart = URLDecoder.decode(filePathPart, "UTF-8");
                            File[] sdCardPaths = ExternalStorageHelperKitKat.getExternalStorageCardPaths(context);

                            // For any volume other than "primary" the first card path is tried
                            // first and the primary storage second; without card paths the primary
                            // storage alone is tried.
                            if ((sdCardPaths != null) && !sdCardPart.equals("primary")) {
                                partToFind = sdCardPaths[0] + "/" + filePathPart;
                                directPath = findFilePath(partToFind, file.length(), file.lastModified());
                                if (directPath == null) {
                                    // Fall back to the primary external storage
                                    directPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePathPart;
                                    directPath = findFilePath(directPath, file.length(), file.lastModified());
                                }
                            }
                            else {
                                partToFind = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePathPart;
                                directPath = findFilePath(partToFind, file.length(), file.lastModified());
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                directPath = filePath;
                LogHelper.logError("Could not get the local File", ex);
            }
        }

        return directPath;
    }

    /**
     * Turns a stored folder string into a DocumentFile. fromTreeUri uses the tree's root document,
     * so for a Uri that also names a document inside the tree, the support library's non-public
     * TreeDocumentFile constructor is called through reflection with the Uri as it is. When
     * reflection fails the error is logged and null is returned.
     */
    public DocumentFile getDocumentFileFromTreeUri(final Context context, final String folderName) {
        Uri uri = Uri.parse(folderName);
        DocumentFile pickedDir = null;

        if (folderName.contains("/document/")) {
            try {
                // For a document Uri, construct the tree document file via reflection
                // so that the folder itself is used

                LogHelper.logDebug("Trying work-around to get the correct folder");

                Class<?> clazz = Class.forName("android.support.v4.provider.TreeDocumentFile");
                Constructor<?> c =
                        clazz.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);

                c.setAccessible(true);
                LogHelper.logDebug("folderName=" + folderName);
                // The first constructor argument is the parent document, passed as null.
                pickedDir = (DocumentFile) c.newInstance(null, context, uri);
                LogHelper.logDebug("pickedDir2=" + pickedDir.getUri());
            }
            catch (Exception ex) {
                LogHelper.logError("Could not load files", ex);
            }
        }
        else {
            pickedDir = DocumentFile.fromTreeUri(context, uri);
        }

        return pickedDir;
    }

    /**
     * File paths are shown unchanged. For a content Uri the part from the last "/" is URL-decoded
     * and its ":" turned into "/", with the display name, if any, put in front and the path in
     * brackets: ".../tree/primary%3ABackups" with name "Backups" shows "Backups
     * (/primary/Backups)".
     */
    public String getFolderDisplayName(final String folderPath, final String folderDisplayName) {
        String displayFolder;

        if (TextUtils.isEmpty(folderPath)) {
            displayFolder = folderDisplayName;
        }
        else if (folderPath.startsWith(ContentProviderUriPrefix)) {
            int pos = folderPath.lastIndexOf('/', folderPath.length() - 1);

            // pos is -1 when there is no slash and 0 when the only slash is the first character;
            // in both cases the whole Uri is shown.
            if (pos <= 0) {
                if (!TextUtils.isEmpty(folderDisplayName)) {
                    displayFolder = folderDisplayName + " (" + folderPath + ")";
                }
                else {
                    displayFolder = folderPath;
                }
            }
            else {
                displayFolder = folderPath.substring(pos, folderPath.length());

                try {
                    displayFolder = URLDecoder.decode(displayFolder, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    LogHelper.logError("Couldn't decode Url " + displayFolder, e);
                }
                displayFolder = displayFolder.replace(":", "/");

                if (!TextUtils.isEmpty(folderDisplayName)) {
                    displayFolder = folderDisplayName + " (" + displayFolder + ")";
                }
            }
        }
        else {
            displayFolder = folderPath;
        }

        return displayFolder;
    }

    /**
     * Reads only the first 301 characters, so even large backups are cheap to count. It returns
     * the root element's "count" attribute in the record count text, "n/a" when the root has no
     * count, and the invalid-file text otherwise: a fourth other start tag before the root, a
     * parse or read error, or no root within the part read.
     */
    public String getRecordsCount(final Context context, final String fileName) {
        XmlPullParser parser = new KXmlParser();
        InputStream stream = null;
        int elementCount = 0;
        char nextChar;
        int inputValue;

        try {
            String countString = "";

            stream = createInputStream(context, fileName);
            StringBuilder builder = new StringBuilder();

            // Each byte becomes one char without decoding; that is enough here because only tag
            // names and the count digits need to be readable.
            do {
                inputValue = stream.read();
                if (inputValue == -1) {
                    break;
                }
                nextChar = (char) inputValue;
                builder.append(nextChar);
            }
            while (builder.length() <= 300);

            // Nulling the stream keeps the finally block from closing it a second time.
            stream.close();
            stream = null;
            // The cut-off text usually ends in the middle of the XML, so the parser throws before
            // END_DOCUMENT unless the root tag has already returned a value; such an error lands
            // in the catch and gives the invalid-file text.
            parser.setInput(new StringReader(builder.toString()));
            int eventtype = parser.getEventType();

            while (eventtype != XmlPullParser.END_DOCUMENT) {
                switch (eventtype) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // With mRootElementName still null, equalsIgnoreCase returns false, so no
                        // file matches before initialize.
                        if (name.equalsIgnoreCase(mRootElementName)) {
                            countString = parser.getAttributeValue("", "count");

                            if (TextUtils.isEmpty(countString)) {
                                return "n/a";
                            }
                            else {
                                return String.format(context.getString(R.string.number_of_records), countString);
                            }
                        }
                        else {
                            // elementCount counts the other start tags seen so far: the first
                            // three pass, and a fourth tag ahead of the root makes the file
                            // invalid.
                            if (elementCount > 2) {
                                return context.getString(R.string.invalid_file);
                            }
                        }
                        elementCount++;
                        break;
                }
                eventtype = parser.next();
            }
        }
        catch (Exception ex) {
            LogHelper.logError("Couldn't get file Count", ex);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e1) {
                    LogHelper.logDebug("IOException closing stream" + e1);
                }
            }
        }

        // Reached after an exception or when the parsed part held no root element.
        return context.getString(R.string.invalid_file);
    }

    public List<BackupFile> getSelectedFiles() {
        return mSelectedFiles;
    }

    /**
     * Builds, but doesn't create, a temp file named prefix + current date + original name, and
     * records it for deleteAttachmentFiles. The folder is made if missing. Two calls with the same
     * name within one unit of the date pattern give the same path.
     */
    public File getTempFile(final Context context, final String originalFileName) {
        String dateFormat = context.getString(R.string.default_date_format);
        SimpleDateFormat sdf;
        String dateString;
        File attachmentFolderFile;
        File fileToReturn;

        // KitKat and later use the attachment folder from ExternalStorageHelperKitKat; older SDKs
        // put attachments in the default backup folder.
        if (SdkHelper.hasKitKat()) {
            attachmentFolderFile = ExternalStorageHelperKitKat.getFolderForAttachments();
        }
        else {
            String folder = getDefaultBackupFolder();
            attachmentFolderFile = new File(folder);
        }
        if (!attachmentFolderFile.exists()) {
            attachmentFolderFile.mkdirs();
        }

        sdf = new SimpleDateFormat(dateFormat, Locale.US);
        dateString = sdf.format(new Date());
        fileToReturn = new File(attachmentFolderFile, AttachmentPrefix + dateString + originalFileName);
        mTempAttachmentFiles.add(fileToReturn);

        return fileToReturn;
    }

    /**
     * Must run before backups are named, listed or checked. For example ("Backups", "data",
     * "items") gives the folder "<external storage>/Backups/", dated names "data-<date>.xml", the
     * archive name "data.xml" and root element "items".
     */
    public void initialize(final String defaultBackupFolder, final String fileNamePrefix, final String rootElementName) {
        mDefaultBackupFolderName = defaultBackupFolder;
        mFileNamePrefix = fileNamePrefix + "-";
        mDefaultArchiveFileName = fileNamePrefix + FileNameSuffix;
        mRootElementName = rootElementName;
    }

    /**
     * Returns true only on KitKat and later, for a file under the first card path but not under
     * the second, when the one-time direct write test on that card root failed. Such files are
     * then handled through MediaFileHelper.
     */
    public boolean isFileNotDirectlyWritable(final Context context, final File file) {
        boolean isKitkatSDCard = false;

        if (SdkHelper.hasKitKat()) {
            File[] sdCards;

            sdCards = ExternalStorageHelperKitKat.getExternalStorageCardPaths(context);
            if (sdCards != null) {
                ExternalStorageHelperKitKat.logExternalStorageProperties(file);

                // Files under the second path count as directly writable and are ruled out first.
                String secondaryStorage = sdCards[1].getAbsolutePath();

                // Both absolute and canonical paths are compared so a file reached through a
                // symlinked mount point still matches.
                if (!file.getAbsolutePath().startsWith(secondaryStorage) && !getCanonicalPath(file).startsWith(secondaryStorage)) {
                    String kitKatRootStorage = sdCards[0].getAbsolutePath();
                    boolean fileInSdCard = file.getAbsolutePath().startsWith(kitKatRootStorage) || getCanonicalPath(file).startsWith(kitKatRootStorage);

                    if (fileInSdCard) {
                        // Runs, or reuses, the cached write test on the card root, so all files on
                        // the card share one answer.
                        boolean canWriteToSDCardDirectly = getCanWriteToSdCardDirectly(context, kitKatRootStorage);
                        isKitkatSDCard = !canWriteToSDCardDirectly;
                    }
                }
            }
        }
        return isKitkatSDCard;
    }

    /**
     * Parses the whole file until the root element appears. Returns true when the root tag comes
     * before a fourth other start tag, and false otherwise, including for a missing file, bad XML
     * or a read error, each logged. The name is compared case-insensitively.
     */
    public boolean isValidBackupFile(final Context context, final BackupFile backupFile) {
        XmlPullParser parser = new KXmlParser();
        InputStream stream = null;
        String fullFileName = backupFile.getFullPath();
        boolean isValidFile;
        int elementCount = 0;

        try {
            stream = createInputStream(context, fullFileName);
            // A null encoding lets the pull parser detect the encoding from the XML declaration or
            // byte order mark.
            parser.setInput(stream, null);
            int eventtype = parser.getEventType();

            while (eventtype != XmlPullParser.END_DOCUMENT) {
                switch (eventtype) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equalsIgnoreCase(mRootElementName)) {
                            return true;
                        }
                        else {
                            // The same limit as in getRecordsCount: three other start tags may
                            // come before the root.
                            if (elementCount > 2) {
                                return false;
                            }
                        }
                        elementCount++;
                        break;
                }
                eventtype = parser.next();
            }
            isValidFile = false;
        }
        catch (FileNotFoundException e) {
            isValidFile = false;
            LogHelper.logError("Verification Failed, File Not found", e);
        }
        catch (XmlPullParserException e1) {
            isValidFile = false;
            LogHelper.logError("Verification Failed, Error Parsing Xml", e1);
        }
        catch (IOException e2) {
            isValidFile = false;
            LogHelper.logError("Verification Failed, Couldn't read file", e2);
        }
        catch (Exception e3) {
            isValidFile = false;
            LogHelper.logError("Verification Failed", e3);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e1) {
                    LogHelper.logDebug("IOException " + e1.getMessage());
                }
            }
        }
        return isValidFile;
    }

    /**
     * Must be called from the activity's onActivityResult, with the intent the app uses for its
     * own folder activity. Either way it ends by reopening the folder dialog with the saved
     * callback, so the user confirms the choice there. Other request codes are ignored.
     */
    @TargetApi(19)
    public void processActivityResult(final Activity activity, final int requestCode, final int resultCode,
                                      final Intent intent, final Intent intentToStartForFolder) {
        if (requestCode == FolderRequestCode) {
            String folderName = null;

            if (resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getData();

                if (uri != null) {
                    // The path part of the returned Uri is used as a file system folder; on cancel
                    // the saved or default backup folder is shown instead.
                    folderName = uri.getPath();
                }
            }

            if (TextUtils.isEmpty(folderName)) {
                folderName = getBackupFolder(activity);
            }

            showBackupFolderDialog(activity, folderName, folderName, intentToStartForFolder, mFolderSelectionCallBack);
        }
        else if (requestCode == LollipopStorageRequestCode) {
            String folderName = null;
            String displayName = null;

            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = intent.getData();
                DocumentFile pickedDir = DocumentFile.fromTreeUri(activity, treeUri);
                LogHelper.logDebug("processActivityResult got folder: " + pickedDir.getName() + " with Uri: " + treeUri);

                // The persistable read and write grant keeps access to the tree across restarts;
                // the custom folder check in the Lollipop dialog later looks for it through
                // getPersistedUriPermissions.
                activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                folderName = treeUri.toString();
                displayName = pickedDir.getName();

                // A tree Uri ending in the encoded colon has no path after the volume id, meaning
                // a whole volume root was picked; backups are then placed in a subfolder named
                // after the default folder, found or created.
                if (folderName.endsWith("%3A")) {
                    boolean foundOurFolder = false;

                    for (DocumentFile file : pickedDir.listFiles()) {
                        // The first writable entry with that name ends the search. If it is a file
                        // rather than a directory, the root stays selected and nothing is created.
                        if (file.canWrite() && file.getName().equals(mDefaultBackupFolderName)) {
                            if (file.isDirectory()) {
                                // The folder already exists, so use it
                                BackupFile backupFile = new BackupFile(treeUri.toString(), mDefaultBackupFolderName, 0, true);
                                folderName = backupFile.getFullPath();
                                displayName = mDefaultBackupFolderName;
                            }
                            foundOurFolder = true;
                            break;
                        }
                    }

                    // createDirectory may return null or throw; in either case the catch leaves
                    // the volume root as the folder.
                    if (!foundOurFolder) {
                        try {
                            DocumentFile createdFolder = pickedDir.createDirectory(mDefaultBackupFolderName);
                            displayName = createdFolder.getName();
                            BackupFile backupFile = new BackupFile(treeUri.toString(), mDefaultBackupFolderName, 0, true);
                            folderName = backupFile.getFullPath();
                        }
                        catch (Exception ex) {
                            LogHelper.logError("Could not create a folder, using storage root", ex);
                        }
                    }
                }
            }

            // On cancel the current backup folder is shown, with its path as the display name too.
            if (TextUtils.isEmpty(folderName)) {
                folderName = getBackupFolder(activity);
                displayName = folderName;
            }

            showBackupFolderDialog(activity, folderName, displayName, intentToStartForFolder, mFolderSelectionCallBack);
        }
    }

    /**
     * Renames in place: for a document Uri the new name is the display name, and for a file the
     * parent folder is kept. A missing source returns false. KitKat SD card files that can't be
     * written directly are renamed through MediaFileHelper.
     */
    public boolean renameFile(final Context context, final String oldFilePath, final String newFileName) throws IOException {
        boolean renameResult = false;

        if (SdkHelper.hasKitKat() && oldFilePath.startsWith(ContentProviderUriPrefix)) {
            Uri fileUri = Uri.parse(oldFilePath);
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, fileUri);
            if (documentFile.exists()) {
                renameResult = documentFile.renameTo(newFileName);
            }
        }
        else {
            File oldFile = new File(oldFilePath);

            if (oldFile.exists()) {
                File newFile = new File(oldFile.getParent(), newFileName);

                boolean isFileKitkatSdCard = isFileNotDirectlyWritable(context, oldFile);

                if (isFileKitkatSdCard) {
                    renameResult = MediaFileHelper.Instance().rename(context, oldFile, newFile);
                }
                else {
                    renameResult = oldFile.renameTo(newFile);
                }
            }
        }
        return renameResult;
    }

    /**
     * Shared between screens through the singleton; the object is stored as given.
     */
    public void setCurrentBackupFile(final BackupFile currentBackupFile) {
        mCurrentBackupFile = currentBackupFile;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to it show through
     * getSelectedFiles.
     */
    public void setSelectedFiles(final List<BackupFile> selectedFiles) {
        mSelectedFiles = selectedFiles;
    }

    /**
     * Remembers the callback for processActivityResult. With no folder saved, it passes a blank
     * path and name so the chosen dialog picks its own starting folder.
     */
    public void showBackupFolderDialog(final Activity parentActivity, final Intent intentToStartForFolder,
                                       final IStringCallBack folderSelectionCallBack) {
        mFolderSelectionCallBack = folderSelectionCallBack;
        String folderPath;
        String folderDisplayName;
        String folderName = PreferenceHelper.getStringPreference(parentActivity, "Backup Folder");

        if (TextUtils.isEmpty(folderName)) {
            folderPath = "";
            folderDisplayName = "";
        }
        else {
            folderPath = getBackupFolder(parentActivity);
            folderDisplayName = folderPath;
        }

        showBackupFolderDialog(parentActivity, folderPath, folderDisplayName, intentToStartForFolder, folderSelectionCallBack);
    }

    /**
     * Replaces the backup named oldFileName with the file named currentFileName through four
     * steps: delete any stale "<old>.old", rename the old backup to that name, rename the current
     * file to the old name, delete the ".old" file. For a file path, backupFolderPath must end in
     * "/", as getBackupFolder provides, since names are joined by plain concatenation. The method
     * doesn't check rename or delete results.
     */
    public void swapFiles(final Context context, final String backupFolderPath, final String currentFileName, final String oldFileName) throws IOException {
        String renamedOldBackupFileName;

        renamedOldBackupFileName = oldFileName + ".old";

        // The Uri check here uses KitKat while the other helpers check Lollipop; either way a
        // folder Uri is resolved through getDocumentFileFromTreeUri.
        if (SdkHelper.hasKitKat() && backupFolderPath.startsWith(ContentProviderUriPrefix)) {
            DocumentFile folder = getDocumentFileFromTreeUri(context, backupFolderPath);

            DocumentFile renamedOldBackupFile = folder.findFile(renamedOldBackupFileName);

            if ((renamedOldBackupFile != null) && renamedOldBackupFile.exists()) {
                // Delete any leftover .old file
                renamedOldBackupFile.delete();
            }

            DocumentFile oldBackupFile = folder.findFile(oldFileName);

            if ((oldBackupFile != null) && oldBackupFile.exists()) {
                // Rename the old backup file to .old
                oldBackupFile.renameTo(oldFileName + ".old");
            }

            DocumentFile currentBackupFile = folder.findFile(currentFileName);

            if ((currentBackupFile != null) && currentBackupFile.exists()) {
                // Rename the current backup file to the old file name
                currentBackupFile.renameTo(oldFileName);
            }

            // Looked up again because the earlier rename created a new entry with the ".old" name.
            renamedOldBackupFile = folder.findFile(renamedOldBackupFileName);

            if ((renamedOldBackupFile != null) && renamedOldBackupFile.exists()) {
                // Delete the .old file
                renamedOldBackupFile.delete();
            }
        }
        else {
            boolean isFileKitkatSdCard;
            File renamedOldBackupFile = new File(backupFolderPath + renamedOldBackupFileName);
            File oldBackupFile = new File(backupFolderPath + oldFileName);
            File currentBackupFile = new File(backupFolderPath + currentFileName);

            // The MediaStore route is chosen once, from the ".old" path, and used for all four
            // steps.
            isFileKitkatSdCard = isFileNotDirectlyWritable(context, renamedOldBackupFile);

            if (isFileKitkatSdCard) {
                MediaFileHelper.Instance().delete(context, renamedOldBackupFile);
                MediaFileHelper.Instance().rename(context, oldBackupFile, renamedOldBackupFile);
                MediaFileHelper.Instance().rename(context, currentBackupFile, oldBackupFile);
                MediaFileHelper.Instance().delete(context, renamedOldBackupFile);
            }
            else {
                if (renamedOldBackupFile.exists()) {
                    // Delete any leftover .old file
                    renamedOldBackupFile.delete();
                }
                // Rename the old backup file to .old
                oldBackupFile.renameTo(renamedOldBackupFile.getAbsoluteFile());
                // Rename the current backup file to the old file name
                currentBackupFile.renameTo(oldBackupFile.getAbsoluteFile());
                // Delete the .old file
                renamedOldBackupFile.delete();
            }
        }
    }

    /**
     * Copies raw bytes in 1 KB chunks between any pair of paths that createInputStream and
     * createOutputStream accept, so Uri-to-file and file-to-Uri both work. An existing target is
     * truncated. Errors are logged and rethrown after the finally closes any stream still open.
     */
    private void copyFile(final Context context, final String sourceFilePath, final String targetName) throws Exception {
        byte[] buf = new byte[1024];
        int len;
        InputStream sourceStream = null;
        OutputStream destStream = null;
        boolean sourceStreamClosed = false;
        boolean destStreamClosed = false;

        LogHelper.logDebug("Copying " + sourceFilePath + " to " + targetName);

        try {
            sourceStream = createInputStream(context, sourceFilePath);
            destStream = createOutputStream(context, targetName);

            // read returns -1 at end of stream, which ends the loop.
            while ((len = sourceStream.read(buf)) > 0) {
                destStream.write(buf, 0, len);
            }
            sourceStream.close();
            sourceStreamClosed = true;
            sourceStream = null;

            destStream.flush();
            destStream.close();
            destStreamClosed = true;
            destStream = null;
        }
        catch (Exception e1) {
            LogHelper.logError("File copy failed", e1);
            throw e1;
        }
        finally {
            // Only streams that weren't closed on the normal path are closed here; a failure while
            // closing is logged and not rethrown.
            try {
                if ((sourceStream != null) && (!sourceStreamClosed)) {
                    sourceStream.close();
                }

                if ((destStream != null) && (!destStreamClosed)) {
                    destStream.close();
                }
            }
            catch (Exception ex) {
                LogHelper.logError("Could not close stream", ex);
            }
        }
    }

    /**
     * Copies every ".xml" file from one folder to another, skipping names already in the target so
     * nothing gets overwritten. The first failed copy throws and leaves the remaining files
     * uncopied; otherwise it returns true.
     */
    private boolean copyFolder(final Context context, final String existingFolderPath, final String newFolderPath) throws Exception {
        List<BackupFile> files = getFilesInFolder(context, existingFolderPath);
        File targetFile;
        DocumentFile targetFolder;
        DocumentFile targetDocumentFile;

        if (SdkHelper.hasLollipop() && newFolderPath.startsWith(ContentProviderUriPrefix)) {
            targetFolder = getDocumentFileFromTreeUri(context, newFolderPath);

            for (int x = 0; x < files.size(); x++) {
                BackupFile sourceBackupFile = files.get(x);
                // findFile matches on display name, so a document with the same name in the target
                // counts as already copied.
                DocumentFile existingFile = targetFolder.findFile(sourceBackupFile.getFileName());

                if ((existingFile != null) && existingFile.exists()) {
                    LogHelper.logDebug("Target file " + existingFile.getUri() + " exists, skipping copy");
                }
                else {
                    targetDocumentFile = targetFolder.createFile("text/xml", sourceBackupFile.getFileName());

                    copyFile(context, sourceBackupFile.getFullPath(), targetDocumentFile.getUri().toString());
                }
            }
            return true;
        }
        else {

            for (int x = 0; x < files.size(); x++) {
                BackupFile sourceBackupFile = files.get(x);

                // A "/" is always inserted; if newFolderPath already ends in one the doubled slash
                // is harmless, because java.io.File normalises repeated separators.
                targetFile = new File(newFolderPath + "/" + files.get(x).getFileName());
                if (targetFile.exists()) {
                    LogHelper.logDebug("Target file " + targetFile.getAbsolutePath() + " exists, skipping copy");
                }
                else {
                    copyFile(context, sourceBackupFile.getFullPath(), targetFile.getAbsolutePath());
                }
            }
            return true;
        }
    }

    /**
     * A candidate only counts when it exists and matches both the length and the modification time
     * of the document; otherwise null is returned.
     */
    private String findFilePath(final String partToFind, final long fileLen, final long lastModified) {
        File candidateFile = new File(partToFind);
        if (candidateFile.exists()) {
            if (candidateFile.length() == fileLen) {
                if (candidateFile.lastModified() == lastModified) {
                    return candidateFile.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Collects only folder and name for each ".xml" file, without reading sizes or record counts,
     * unlike getBackupFilesInFolder. The file branch also includes hidden files.
     */
    private List<BackupFile> getFilesInFolder(final Context context, final String openFolder) {
        final List<BackupFile> list = new ArrayList<BackupFile>();

        if (SdkHelper.hasLollipop() && openFolder.startsWith(ContentProviderUriPrefix)) {
            DocumentFile baseFile = getDocumentFileFromTreeUri(context, openFolder);

            for (DocumentFile file : baseFile.listFiles()) {
                if (file.isFile() && file.getName().endsWith(FileNameSuffix)) {
                    list.add(new BackupFile(openFolder, file.getName()));
                }
            }
            return list;
        }
        else {
            File baseDir = new File(openFolder);

            // Same walk as in getBackupFilesInFolder: the filter collects matches and always
            // returns false.
            baseDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File file) {
                    if (file.isFile() && file.getName().endsWith(FileNameSuffix)) {
                        list.add(new BackupFile(openFolder, file.getName()));
                    }
                    return false;
                }
            });

            return list;
        }
    }

    /**
     * Decides whether a folder can be written by creating a marker file. Success gives Successful.
     * A permission-type exception (EACCES, EROFS, "permission denied") on KitKat or later is
     * retried through MediaFileHelper: an open stream gives Successful, an exception gives
     * FailedKitkat. Any other exception, or a permission error before KitKat, gives Failed. The
     * result isn't cached, unlike getCanWriteToSdCardDirectly.
     */
    private int getFolderWriteResult(final Context context, final String externalStoragePath) {
        int result;

        LogHelper.logDebug("Checking if " + externalStoragePath + " is writable.");

        result = FolderWriteResultSuccessful;
        File fileToCheck = new File(externalStoragePath + File.separatorChar + "_backup_restore_temp_file.txt");

        try {
            fileToCheck.createNewFile();
        }
        catch (Exception ex) {
            LogHelper.logError("Error Creating Test File directly: " + ex.getMessage());

            String exMessage = ex.getMessage();

            // Unlike getCanWriteToSdCardDirectly, an exception with no message or an unrelated
            // message counts as a failure here.
            if (!TextUtils.isEmpty(exMessage)
                    && (exMessage.contains("EACCES") || exMessage.contains("EROFS")
                    || exMessage.toLowerCase(Locale.US).contains("permission denied"))) {
                if (SdkHelper.hasKitKat()) {
                    boolean fileCreated = false;
                    OutputStream stream = null;

                    try {
                        // Try to create the file via the MediaStore instead
                        stream = MediaFileHelper.Instance().createOutputStream(context, fileToCheck);

                        fileCreated = true;
                    }
                    catch (Exception ex1) {
                        LogHelper.logError("Error Creating Test File via Media Helper: " + ex.getMessage());
                        fileCreated = false;
                    }
                    finally {
                        // A stream from MediaFileHelper counts as writable even if the marker
                        // can't be removed afterwards; a null stream counts as Failed.
                        if (fileCreated) {
                            try {
                                if (stream != null) {
                                    stream.close();
                                    MediaFileHelper.Instance().delete(context, fileToCheck);
                                    result = FolderWriteResultSuccessful;
                                }
                                else {
                                    result = FolderWriteResultFailed;
                                }
                            }
                            catch (Exception ex2) {
                                LogHelper.logDebug("Couldn't delete temp file:" + fileToCheck.getAbsolutePath(), ex);
                                result = FolderWriteResultSuccessful;
                            }
                        }
                        else {
                            result = FolderWriteResultFailedKitkat;
                        }
                    }
                }
                else {
                    result = FolderWriteResultFailed;
                }
            }
            else {
                result = FolderWriteResultFailed;
            }
        }
        finally {
            // The marker file is removed in every case.
            try {
                if (fileToCheck.exists()) {
                    fileToCheck.delete();
                }
            }
            catch (Exception ex1) {
                LogHelper.logDebug("Couldn't delete temp file:" + fileToCheck.getAbsolutePath(), ex1);
            }
        }

        return result;
    }

    /**
     * Finds folders worth searching: every directory directly under the primary external storage,
     * plus entries under /mnt whose names contain "sdcard". From those it returns each subfolder
     * whose name equals the default backup folder name (case-insensitive), in the order found. The
     * search goes only one level below each candidate.
     */
    private List<File> getProbableFoldersWithBackups() {
        File baseFolder;
        final List<File> folders = new ArrayList<File>();
        final List<File> folderList = new ArrayList<File>();

        baseFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        // The filters gather into folders as a side effect; the arrays listFiles returns are
        // ignored.
        baseFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(final File file) {
                if (file.isDirectory()) {
                    folders.add(file);
                }
                return true;
            }
        });

        // /mnt is scanned as a second root for mount points whose names contain "sdcard".
        baseFolder = new File("/mnt");
        baseFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(final File file) {
                LogHelper.logDebug("Looking for files in Folder: " + file.getName());
                if (file.isDirectory()) {
                    if (file.getName().toLowerCase(Locale.US).contains("sdcard")) {
                        folders.add(file);
                    }
                }

                return true;
            }
        });

        if ((folders != null) && (folders.size() > 0)) {
            // Only the side effect of adding to folderList matters; returning true or false has no
            // effect on the result.
            FileFilter folderFilter = new FileFilter() {

                @Override
                public boolean accept(final File file) {
                    boolean fileAccepted = false;
                    if (file.isDirectory()) {
                        if (file.getName().equalsIgnoreCase(mDefaultBackupFolderName)) {
                            folderList.add(file);

                            fileAccepted = true;
                        }
                    }
                    return fileAccepted;
                }
            };

            for (int x = 0; x < folders.size(); x++) {
                baseFolder = folders.get(x);
                baseFolder.listFiles(folderFilter);
            }

            return folderList;
        }

        return folderList;
    }

    /**
     * Finishes a folder choice: with copying requested and a different folder, asks whether to
     * copy existing backups; otherwise, in archive mode, offers to move the archive file. Each
     * path ends with the folder dialog dismissed and the callback given the new path, except a
     * failed archive move, which shows an error and keeps the dialog open.
     */
    private void processFolderSelect(final Activity parentActivity,
                                     final String existingFolderPath, final String newFolderPath, final boolean copyExistingFiles,
                                     final NonDismissingAlertDialog alert, final IStringCallBack callBack) {
        // The preference is saved before any question is asked, so the new folder stays selected
        // even if the user declines copying or moving.
        PreferenceHelper.setStringPreference(parentActivity, "Backup Folder", newFolderPath);

        // existingFolderPath must not be null here, because equals is called on it.
        if (copyExistingFiles && !existingFolderPath.equals(newFolderPath)) {
            DialogInterface.OnClickListener negativeClickListener;
            DialogInterface.OnClickListener positiveClickListener;

            negativeClickListener = null;
            positiveClickListener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                            final int whichButton) {
                            final ProgressDialog progressDialog =
                                    new ProgressDialog(parentActivity);

                            progressDialog.setMessage(parentActivity.getString(R.string.copying_files));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            alert.dismissManually();

                            // Copying runs on a separate thread behind an indeterminate,
                            // non-cancelable progress dialog; a copy error is shown on the UI
                            // thread and the callback still runs afterwards.
                            Runnable copyFiles =
                                    new Runnable() {
                                        public void run() {
                                            try {
                                                copyFolder(parentActivity, existingFolderPath, newFolderPath);
                                            }
                                            catch (Exception e) {
                                                parentActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        AlertDialogHelper.DisplayMessage(parentActivity,
                                                                String.format(parentActivity.getString(R.string.file_copy_failed),
                                                                        e.getMessage()));
                                                    }
                                                });
                                            }

                                            progressDialog.dismiss();
                                            parentActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (callBack != null) {
                                                        callBack.invoke(newFolderPath);
                                                    }
                                                }
                                            });

                                        }
                                    };
                            Thread thread = new Thread(null, copyFiles, "fileCopyThread");

                            thread.start();
                        }
                    };
            negativeClickListener = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog,
                                    final int whichButton) {
                    alert.dismissManually();

                    if (callBack != null) {
                        callBack.invoke(newFolderPath);
                    }
                }
            };
            AlertDialogHelper.DisplayMessage(parentActivity,
                    parentActivity.getString(R.string.copy_existing_files_to_external_app_folder), R.string.button_yes,
                    positiveClickListener, R.string.button_no,
                    negativeClickListener);
        }
        else {
            // The archive file is offered for moving only when it exists in the old folder and not
            // in the new one; in every other case the dialog closes and the callback runs at once.
            if (PreferenceHelper.getBooleanPreference(parentActivity, "Use Archive Mode")) {
                DialogInterface.OnClickListener positiveClickListener;
                positiveClickListener = null;
                DialogInterface.OnClickListener negativeClickListener;
                negativeClickListener = null;
                String archiveFileName = getBackupArchiveFileName(parentActivity);
                // Plain File objects are used here, so with a Uri folder the source never exists
                // and no move is offered.
                final File sourceFile = new File(existingFolderPath, archiveFileName);

                if (sourceFile.exists()) {
                    final File targetFile = new File(newFolderPath, archiveFileName);

                    if (!targetFile.exists()) {
                        positiveClickListener =
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                                        final int whichButton) {
                                        // File.renameTo may fail across volumes or file systems; a
                                        // false result shows an error and leaves the folder dialog
                                        // open.
                                        boolean moveSuccessful = sourceFile.renameTo(targetFile);
                                        if (!moveSuccessful) {
                                            AlertDialogHelper.DisplayMessage(parentActivity, parentActivity.getString(R.string.could_not_move_file));
                                        }
                                        else {
                                            alert.dismissManually();
                                            if (callBack != null) {
                                                callBack.invoke(newFolderPath);
                                            }
                                        }
                                    }
                                };
                        negativeClickListener =
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                                        final int whichButton) {
                                        alert.dismissManually();
                                        if (callBack != null) {
                                            callBack.invoke(newFolderPath);
                                        }
                                    }
                                };
                        AlertDialogHelper.DisplayMessage(parentActivity, parentActivity.getString(R.string.move_archive_mode_file), R.string.button_yes, positiveClickListener, R.string.button_no,
                                negativeClickListener);
                    }
                    else {
                        alert.dismissManually();
                        if (callBack != null) {
                            callBack.invoke(newFolderPath);
                        }
                    }
                }
                else {
                    alert.dismissManually();
                    if (callBack != null) {
                        callBack.invoke(newFolderPath);
                    }
                }
            }
            else {
                alert.dismissManually();
                if (callBack != null) {
                    callBack.invoke(newFolderPath);
                }
            }
        }
    }

    /**
     * The document-tree dialog is used on Lollipop and later only when external card paths are
     * available; otherwise the older dialog with editable file paths is shown.
     */
    private void showBackupFolderDialog(final Activity parentActivity,
                                        final String existingFolderPath, final String folderDisplayName,
                                        final Intent intentToStartForFolder, final IStringCallBack callBack) {
        boolean showLollipopPicker = false;

        if (SdkHelper.hasLollipop()) {
            File[] sdCards = ExternalStorageHelperKitKat.getExternalStorageCardPaths(parentActivity);
            if (sdCards != null) {
                showLollipopPicker = true;
            }
        }

        if (showLollipopPicker) {
            showBackupFolderDialogLollipop(parentActivity, existingFolderPath, intentToStartForFolder, folderDisplayName, callBack);
        }
        else {
            showBackupFolderDialogPreLollipop(parentActivity, existingFolderPath, intentToStartForFolder, callBack);
        }
    }

    /**
     * The default and external app folder options give fixed file paths, while the custom option
     * and Browse open the system tree picker, whose result returns through processActivityResult.
     * The text box only shows the folder and can't be edited. OK checks that fixed folders can be
     * written, and that a custom Uri is covered by a persisted write grant.
     */
    @SuppressLint("InflateParams")
    @TargetApi(21)
    private void showBackupFolderDialogLollipop(final Activity parentActivity,
                                                final String existingFolderPath,
                                                final Intent intentToStartForFolder,
                                                final String folderDisplayName, final IStringCallBack callBack) {
        final NonDismissingAlertDialog alert = NonDismissingAlertDialog.createDialog(parentActivity);
        alert.setTitle(R.string.select_backup_folder);

        LayoutInflater inflater = LayoutInflater.from(parentActivity);
        View view = inflater.inflate(R.layout.backup_folder_dialog, null);

        alert.setView(view);
        alert.setIcon(R.drawable.ic_home);

        final RadioButton customRadioButton, defaultRadioButton, externalRadioButton, externalAppFolderRadioButton;
        boolean matchingFolderFound = false;
        final EditText input;
        String folderPath = "";

        String currentFolder;
        boolean gotCurrentFolder = !TextUtils.isEmpty(existingFolderPath);

        if (!gotCurrentFolder) {
            currentFolder = "";
        }
        else {
            // A trailing "/" is added to file paths so the starting folder can match the radio
            // button tags, which end in "/".
            currentFolder = existingFolderPath + ((existingFolderPath.endsWith("/") || existingFolderPath.startsWith(ContentProviderUriPrefix)) ? "" : "/");
        }

        input = (EditText) view.findViewById(R.id.backup_folder_dialog_folder_edittext);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setEnabled(false);

        defaultRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_default_location_radiobutton);
        externalRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_external_location_radiobutton);
        externalAppFolderRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_external_location_app_folder_radiobutton);
        customRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_custom_location_radiobutton);

        // The plain external card option never appears in this dialog.
        externalRadioButton.setVisibility(View.GONE);
        String defaultFolder = getDefaultBackupFolder();
        final String finalDefaultFolder = defaultFolder;
        defaultRadioButton.setTag(defaultFolder);

        File[] externalStoragePaths;
        externalStoragePaths = ExternalStorageHelperKitKat.getExternalStorageCardPaths(parentActivity);
        if (externalStoragePaths == null) {
            if (!gotCurrentFolder) {
                currentFolder = defaultFolder;
            }

            externalAppFolderRadioButton.setVisibility(View.GONE);
        }
        else {
            // The default radio button keeps the tag and click text set above; this new value only
            // becomes the starting folder when none was saved, and it then matches no radio tag,
            // so the custom option gets checked.
            defaultFolder = externalStoragePaths[0].getAbsolutePath() + "/" + mDefaultBackupFolderName + "/";
            final String secondaryStorageFolderPath = externalStoragePaths[1].getAbsolutePath() + "/";

            externalAppFolderRadioButton.setTag(secondaryStorageFolderPath);

            if (!gotCurrentFolder) {
                currentFolder = defaultFolder;
            }

            customRadioButton.setText(parentActivity.getText(R.string.external_storage_location) + "/" + parentActivity.getText(R.string.custom_storage_location));
        }

        folderPath = currentFolder;

        input.setText(getFolderDisplayName(folderPath, folderDisplayName));

        // The radio button whose tag equals the starting folder is preselected; any other folder,
        // including any Uri, checks the custom option.
        if (folderPath.equals(defaultRadioButton.getTag().toString())) {
            defaultRadioButton.setChecked(true);
            matchingFolderFound = true;
        }
        else if ((externalAppFolderRadioButton.getVisibility() == View.VISIBLE) && folderPath.equals(externalAppFolderRadioButton.getTag().toString())) {
            externalAppFolderRadioButton.setChecked(true);
            matchingFolderFound = true;
        }

        if (!matchingFolderFound) {
            customRadioButton.setChecked(true);
        }

        externalAppFolderRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                input.setText(externalAppFolderRadioButton.getTag().toString());
            }
        });
        defaultRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                input.setText(finalDefaultFolder);
            }
        });
        customRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clicking the custom option shows the display name, opens the tree picker and
                // closes this dialog; processActivityResult reopens it with the picked folder.
                input.setText(folderDisplayName);
                startLollipopFolderPicker(parentActivity, intentToStartForFolder, input.getText().toString());

                alert.dismissManually();
            }
        });

        final String finalFolderPath = folderPath;
        alert.setButton(DialogInterface.BUTTON_POSITIVE, parentActivity.getText(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        String newFolder;
                        File newFolderFile;

                        // Fixed options take their path from the text box; the custom option keeps
                        // the folder this dialog was opened with.
                        if (defaultRadioButton.isChecked() || ((externalAppFolderRadioButton.getVisibility() == View.VISIBLE) && externalAppFolderRadioButton.isChecked())) {
                            newFolder = input.getText().toString();
                        }
                        else {
                            newFolder = finalFolderPath;
                        }

                        if (!newFolder.endsWith("/") && !newFolder.startsWith(ContentProviderUriPrefix)) {
                            newFolder = newFolder + "/";
                        }

                        final String newFolderPath = newFolder;
                        // Read before processFolderSelect overwrites the preference, so it is the
                        // source folder for any copy.
                        final String existingFolderPath = PreferenceHelper.getStringPreference(parentActivity, "Backup Folder");

                        // Fixed options are file paths, so they get created if missing and pass
                        // the write test before being accepted.
                        if (defaultRadioButton.isChecked() || ((externalAppFolderRadioButton.getVisibility() == View.VISIBLE) && externalAppFolderRadioButton.isChecked())) {
                            newFolderFile = new File(newFolderPath);

                            if (!newFolderFile.exists()) {
                                boolean folderCreateSuccessful = newFolderFile.mkdirs();

                                if (!folderCreateSuccessful) {
                                    AlertDialogHelper.DisplayMessage(parentActivity,
                                            parentActivity.getString(R.string.could_not_create_folder));
                                    return;
                                }
                            }

                            int writeResult = getFolderWriteResult(parentActivity, newFolderPath);
                            boolean sdCardWriteAccessFailed = writeResult != FolderWriteResultSuccessful;
                            DialogInterface.OnClickListener positiveClickListener;

                            // After a failed write test, Yes keeps the folder without copying
                            // files, and No leaves this dialog open.
                            if (sdCardWriteAccessFailed) {
                                positiveClickListener = new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        processFolderSelect(parentActivity, existingFolderPath, newFolderPath,
                                                false, alert, callBack);
                                    }
                                };
                                AlertDialogHelper.DisplayMessage(parentActivity, parentActivity.getString(R.string.no_write_access_to_folder_new), R.string.button_yes, positiveClickListener,
                                        R.string.button_no, null);
                                return;
                            }
                        }

                        if (defaultRadioButton.isChecked()) {
                            processFolderSelect(parentActivity, existingFolderPath, newFolderPath, false, alert, callBack);
                        }
                        else if ((externalAppFolderRadioButton.getVisibility() == View.VISIBLE) && externalAppFolderRadioButton.isChecked()) {
                            // The external app folder needs a confirmed warning first, then offers
                            // to copy existing backups over.
                            DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    processFolderSelect(parentActivity, existingFolderPath, newFolderPath, true,
                                            alert, callBack);
                                }
                            };

                            AlertDialogHelper.DisplayMessage(parentActivity, parentActivity.getString(R.string.external_storage_location_app_folder_warning), R.string.button_yes,
                                    positiveClickListener, R.string.button_no, null);
                        }
                        else if (customRadioButton.isChecked()) {
                            // The first persisted grant whose Uri is a prefix of the new folder
                            // decides: without write permission, or without any match, the tree
                            // picker is opened again to get a grant, and this dialog closes.
                            if (finalFolderPath.startsWith(ContentProviderUriPrefix)) {
                                boolean foundWritePermissionsForFolder = false;
                                List<UriPermission> grantedUris = parentActivity.getContentResolver().getPersistedUriPermissions();

                                for (int i = 0; i < grantedUris.size(); i++) {
                                    UriPermission grantedUri = grantedUris.get(i);

                                    if (newFolderPath.startsWith(grantedUri.getUri().toString())) {
                                        LogHelper.logDebug("Found matching Uri for custom folder in getPersistedUriPermissions");

                                        if (!grantedUri.isWritePermission()) {
                                            LogHelper.logError(grantedUri.getUri() + " does not have Write permission");
                                        }
                                        else {
                                            foundWritePermissionsForFolder = true;
                                        }
                                        break;
                                    }
                                }

                                if (!foundWritePermissionsForFolder) {
                                    startLollipopFolderPicker(parentActivity, intentToStartForFolder, input.getText().toString());

                                    alert.dismissManually();
                                    return;
                                }
                            }

                            // Custom folders always offer to copy existing files; file-path custom
                            // folders skip the grant check.
                            processFolderSelect(parentActivity, existingFolderPath, newFolderPath, true, alert, callBack);
                        }
                    }
                });
        // Browse opens the tree picker directly, like clicking the custom option.
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, parentActivity.getText(R.string.button_browse),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        startLollipopFolderPicker(parentActivity, intentToStartForFolder, input.getText().toString());

                        alert.dismissManually();
                    }
                });
        alert.show();
    }

    /**
     * In the pre-Lollipop dialog every option is a file path: OK takes whatever is in the text
     * box, which can be edited only when the custom option is checked. With no saved folder on
     * KitKat with card paths, it starts at the card backup folder when that passes the write test,
     * else at the app folder on the second path; before KitKat it uses the legacy external card
     * path, if any, then the default folder.
     */
    @SuppressLint("InflateParams")
    private void showBackupFolderDialogPreLollipop(final Activity parentActivity,
                                                   final String existingFolderPath,
                                                   final Intent intentToStartForFolder, final IStringCallBack callBack) {
        final NonDismissingAlertDialog alert = NonDismissingAlertDialog.createDialog(parentActivity);
        alert.setTitle(R.string.select_backup_folder);

        LayoutInflater inflater = LayoutInflater.from(parentActivity);
        View view = inflater.inflate(R.layout.backup_folder_dialog, null);

        alert.setView(view);
        alert.setIcon(R.drawable.ic_home);

        final RadioButton customRadioButton, defaultRadioButton, externalRadioButton, externalAppFolderRadioButton;
        boolean matchingFolderFound = false;
        final EditText input;

        String currentFolder;
        String externalSdCardFolderPath, secondaryStorageFolderPath;

        String newFolderPath;
        int folderWriteResult;

        boolean gotCurrentFolder = !TextUtils.isEmpty(existingFolderPath);

        if (!gotCurrentFolder) {
            currentFolder = "";
        }
        else {
            // Without the trailing "/" a saved folder would never equal a radio tag and would
            // always show as custom.
            currentFolder = existingFolderPath + (existingFolderPath.endsWith("/") ? "" : "/");
        }

        input = (EditText) view.findViewById(R.id.backup_folder_dialog_folder_edittext);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setEnabled(false);

        defaultRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_default_location_radiobutton);
        externalRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_external_location_radiobutton);
        externalAppFolderRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_external_location_app_folder_radiobutton);
        customRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_custom_location_radiobutton);

        boolean hasActuallyKitKat = SdkHelper.hasKitKat();
        final String defaultFolder = getDefaultBackupFolder();

        defaultRadioButton.setTag(defaultFolder);

        if (hasActuallyKitKat) {
            File[] externalStoragePaths;
            externalStoragePaths = ExternalStorageHelperKitKat.getExternalStorageCardPaths(parentActivity);
            if (externalStoragePaths == null) {
                if (!gotCurrentFolder) {
                    currentFolder = defaultFolder;
                }

                externalRadioButton.setVisibility(View.GONE);
                externalAppFolderRadioButton.setVisibility(View.GONE);
            }
            else {
                externalSdCardFolderPath = externalStoragePaths[0].getAbsolutePath() + "/" + mDefaultBackupFolderName + "/";
                externalRadioButton.setTag(externalSdCardFolderPath);

                secondaryStorageFolderPath = externalStoragePaths[1].getAbsolutePath() + "/";
                externalAppFolderRadioButton.setTag(secondaryStorageFolderPath);

                externalAppFolderRadioButton.setChecked(true);

                // Only runs when no folder is saved; it can create and remove a test file on the
                // card while the dialog is being built.
                if (!gotCurrentFolder) {
                    newFolderPath = externalSdCardFolderPath;
                    folderWriteResult = getFolderWriteResult(parentActivity, newFolderPath);

                    if (folderWriteResult != FolderWriteResultSuccessful) {
                        newFolderPath = externalAppFolderRadioButton.getTag().toString();
                    }

                    currentFolder = newFolderPath;
                }
            }
        }
        else {
            // Before KitKat the card path comes from ExternalStorageHelper and there is no app
            // folder option; an empty path hides the external option too.
            externalSdCardFolderPath = ExternalStorageHelper.getExternalStorageCardPath();

            externalAppFolderRadioButton.setVisibility(View.GONE);

            String externalBackupFolder = externalSdCardFolderPath + "/" + mDefaultBackupFolderName + "/";

            if (TextUtils.isEmpty(externalSdCardFolderPath)) {
                externalRadioButton.setVisibility(View.GONE);

                defaultRadioButton.setChecked(true);

                if (!gotCurrentFolder) {
                    currentFolder = defaultFolder;
                }
            }
            else {
                externalRadioButton.setTag(externalBackupFolder);

                externalRadioButton.setChecked(true);

                if (!gotCurrentFolder) {
                    currentFolder = externalBackupFolder;
                }
            }
        }
        newFolderPath = currentFolder;
        final String finalFolderPath = newFolderPath;

        input.setText(newFolderPath);

        // The default tag is compared first; otherwise both external tags are compared, and the
        // custom option is checked only if none matches.
        if (newFolderPath.equals(defaultRadioButton.getTag().toString())) {
            defaultRadioButton.setChecked(true);
            matchingFolderFound = true;
        }
        else {
            if ((externalRadioButton.getVisibility() == View.VISIBLE) && newFolderPath.equals(externalRadioButton.getTag().toString())) {
                externalRadioButton.setChecked(true);
                matchingFolderFound = true;
            }
            if ((externalAppFolderRadioButton.getVisibility() == View.VISIBLE) && newFolderPath.equals(externalAppFolderRadioButton.getTag().toString())) {
                externalAppFolderRadioButton.setChecked(true);
                matchingFolderFound = true;
            }
        }

        // A folder that matches no option is treated as typed by hand, so the text stays editable.
        if (!matchingFolderFound) {
            customRadioButton.setChecked(true);
            input.setEnabled(true);
        }

        externalRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                input.setText(externalRadioButton.getTag().toString());
                input.setEnabled(false);
            }
        });
        externalAppFolderRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                input.setText(externalAppFolderRadioButton.getTag().toString());
                input.setEnabled(false);
            }
        });
        defaultRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                input.setText(defaultFolder);
                input.setEnabled(false);
            }
        });
        customRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clicking the custom option restores the folder the dialog opened with and lets
                // the user edit it.
                input.setText(finalFolderPath);
                input.setEnabled(true);
            }
        });

        alert.setButton(DialogInterface.BUTTON_POSITIVE, parentActivity.getText(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        String newFolder;
                        File newFolderFile;

                        // A trailing "/" is added so the folder matches the format getBackupFolder
                        // returns.
                        newFolder = input.getText().toString();
                        if (!newFolder.endsWith("/")) {
                            newFolder = newFolder + "/";
                        }

                        final String newFolderPath = newFolder;
                        final String existingFolder = PreferenceHelper.getStringPreference(parentActivity, "Backup Folder");

                        // Any typed path is created if missing; a failed mkdirs shows an error and
                        // keeps the dialog open.
                        newFolderFile = new File(newFolderPath);
                        if (!newFolderFile.exists()) {
                            boolean folderCreateSuccessful = newFolderFile.mkdirs();

                            if (!folderCreateSuccessful) {
                                AlertDialogHelper.DisplayMessage(parentActivity,
                                        parentActivity.getString(R.string.could_not_create_folder));
                                return;
                            }
                        }

                        int writeResult = getFolderWriteResult(parentActivity, newFolderPath);
                        boolean sdCardWriteAccessFailed = writeResult != FolderWriteResultSuccessful;
                        DialogInterface.OnClickListener positiveClickListener;

                        // A failed write test lets the user keep the folder without copying files;
                        // declining leaves this dialog open.
                        if (sdCardWriteAccessFailed) {
                            positiveClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    processFolderSelect(parentActivity, existingFolder, newFolderPath, false,
                                            alert, callBack);
                                }
                            };
                            AlertDialogHelper.DisplayMessage(parentActivity, parentActivity.getString(R.string.no_write_access_to_folder_new), R.string.button_yes, positiveClickListener, R.string.button_no, null);
                        }
                        else if ((externalAppFolderRadioButton.getVisibility() == View.VISIBLE) && externalAppFolderRadioButton.isChecked()) {
                            positiveClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    processFolderSelect(parentActivity, existingFolder, newFolderPath, true,
                                            alert, callBack);
                                }
                            };
                            AlertDialogHelper.DisplayMessage(parentActivity, parentActivity.getString(R.string.external_storage_location_app_folder_warning), R.string.button_yes, positiveClickListener, R.string.button_no, null);
                        }
                        else {
                            processFolderSelect(parentActivity, existingFolder, newFolderPath, false, alert, callBack);
                        }
                    }
                });

        // Browse is offered only when a folder activity intent is given. putExtra changes that
        // intent itself, so its extras are overwritten on each use.
        if (intentToStartForFolder != null) {
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, parentActivity.getText(R.string.button_browse),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            parentActivity.startActivityForResult(
                                    intentToStartForFolder
                                            .putExtra("FileOperation", FileOperation.SelectFolder)
                                            .putExtra(SelectFileActivity.InitialFolderExtraName, input.getText().toString()),
                                    BackupFileHelper.FolderRequestCode);
                            alert.dismissManually();
                        }
                    });
        }
        alert.show();
    }

    /**
     * Opens the system document tree picker, whose result comes back with
     * LollipopStorageRequestCode, then waits one second on the calling thread before showing a
     * hint toast. If no activity can handle the tree picker, the app's own folder activity is
     * started with FolderRequestCode instead.
     */
    @TargetApi(21)
    private void startLollipopFolderPicker(final Activity parentActivity, final Intent intentToStartForFolder, final String existingFolderPath) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            parentActivity.startActivityForResult(intent, LollipopStorageRequestCode);

            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                LogHelper.logError("Could not sleep", e);
            }

            Toast.makeText(parentActivity, R.string.folder_selection_hint_2, Toast.LENGTH_SHORT).show();
        }
        catch (ActivityNotFoundException ex) {
            LogHelper.logError("Could not start Lollipop folder picker, trying old version now", ex);

            String initialFolder = "";
            // The app's folder activity takes a file path, so a Uri is replaced by the default
            // folder as the starting point.
            if (existingFolderPath.startsWith(ContentProviderUriPrefix)) {
                initialFolder = getDefaultBackupFolder();
            }
            else {
                initialFolder = existingFolderPath;
            }
            parentActivity.startActivityForResult(
                    intentToStartForFolder
                            .putExtra("FileOperation", FileOperation.SelectFolder)
                            .putExtra(SelectFileActivity.InitialFolderExtraName, initialFolder),
                    BackupFileHelper.FolderRequestCode);
        }
    }
}
