// Replacement of the maker's PDF viewer (com.library.viewer, not served here): which side of the view the page is fitted to.
package com.library.viewer.util;

public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
