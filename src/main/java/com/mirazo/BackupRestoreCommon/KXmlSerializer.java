/*
 * The kXML2 serializer used to write backup files.
 */
package com.mirazo.BackupRestoreCommon;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class KXmlSerializer extends org.kxml2.io.KXmlSerializer {

    /**
     * Writes a value that is already Base64 encoded, such as one copied from an existing backup,
     * as the named attribute without encoding it again.
     */
    public XmlSerializer attributeBase64(String name, String value) throws IOException {
        return attribute("", name, value);
    }
}
