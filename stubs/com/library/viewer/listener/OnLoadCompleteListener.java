// Replacement of the maker's PDF viewer (com.library.viewer, not served here): told when the document is open.
package com.library.viewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
