// Stand-in for BaseIndexPinyinBean of the SuspensionIndexBar library (com.mcxtzhang.indexlib), which
// Maven Central does not serve. Only the member the app uses: an item of an index-bar list names the
// text its index letter is taken from.
package com.mcxtzhang.indexlib.IndexBar.bean;

/**
 * Lacks the library's pinyin and index-tag fields.
 */
public abstract class BaseIndexPinyinBean {

    /** The text the item is sorted and indexed by. */
    public abstract String getTarget();
}
