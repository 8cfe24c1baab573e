// Stand-in for OkGo 3's com.lzy.okgo.model.HttpParams: form fields and files of a request.
package com.lzy.okgo.model;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public class HttpParams {
    public final LinkedHashMap<String, String> urlParamsMap = new LinkedHashMap<>();
    public final LinkedHashMap<String, List<File>> fileParamsMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        urlParamsMap.put(key, value);
    }

    public void putFileParams(String key, List<File> files) {
        fileParamsMap.put(key, files);
    }
}
