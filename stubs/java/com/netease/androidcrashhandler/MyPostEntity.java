/*
 * Stand-in for the crash report library (com.netease.androidcrashhandler), outside code that is not part of
 * this project. One report: its params and its attached file.
 */
package com.netease.androidcrashhandler;

import java.util.LinkedHashMap;
import java.util.Map;

public class MyPostEntity {
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private String fileContent, fileName, fileMime;

    public MyPostEntity() {
    }

    /** A report that starts with the params of another. */
    public MyPostEntity(MyPostEntity from) {
        params.putAll(from.params);
    }

    public void setParam(String key, String value) {
        params.put(key, value);
    }

    public void setFile(String content, String name, String mime) {
        fileContent = content;
        fileName = name;
        fileMime = mime;
    }

    @Override
    public String toString() {
        return params + (fileName == null ? "" : " file " + fileName + " (" + fileMime + "): " + fileContent);
    }
}
