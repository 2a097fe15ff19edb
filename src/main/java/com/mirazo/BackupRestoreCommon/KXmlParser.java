/*
 * The kXML2 pull parser under this package's name, used to read backup files.
 */
package com.mirazo.BackupRestoreCommon;

public class KXmlParser extends org.kxml2.io.KXmlParser {
}
