// Replacement of the maker's PDF viewer (com.library.viewer, not served here): told when the document can't be opened.
package com.library.viewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
