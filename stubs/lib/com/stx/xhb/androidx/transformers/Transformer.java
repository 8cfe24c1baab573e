// Stand-in for XBanner's Transformer: the page turn effects; Default is the plain slide.
package com.stx.xhb.androidx.transformers;

/**
 * Only Default exists here, unlike XBanner, which offers more turn effects.
 */
public enum Transformer {
    Default
}
