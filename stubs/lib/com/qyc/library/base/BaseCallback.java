// Stands in for the maker's base library com.qyc.library (not served), written from the app's calls.
package com.qyc.library.base;

import com.lzy.okgo.callback.StringCallback;

public abstract class BaseCallback extends StringCallback {
}
