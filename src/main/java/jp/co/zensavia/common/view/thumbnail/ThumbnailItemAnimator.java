package jp.co.zensavia.common.view.thumbnail;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the thumbnail list. Subclasses hook the start and end of a removal through
 * onRemoveStarting / onRemoveFinished.
 */
public class ThumbnailItemAnimator extends DefaultItemAnimator {

    public ThumbnailItemAnimator() {
        super();
    }
}
