package jp.co.zensavia.common.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.securebrowserpro.R;

/**
 * The common bookmarks that the SSG policy gives: a tree of folders and URLs.
 */
public class CommonBookmark {
    /** Id (and fragment tag) of the common bookmarks' top level, which is no item. */
    public static final String ROOT_ID = "commonBookmarkRoot";

    /**
     * @return the policy's common bookmarks, each level in "order" order, every item with an id
     * and its level (0 at the top); empty when there are none
     */
    public static List<CommonBookmarkItem> getCommonBookmark(Context context) {
        List<CommonBookmarkItem> items = SSGPolicyUtil.getCommonBookmarkItems(context);
        if (items == null) {
            return new ArrayList<>();
        }
        prepare(items, 0);
        return items;
    }

    private static void prepare(List<CommonBookmarkItem> items, int level) {
        Collections.sort(items, new Comparator<CommonBookmarkItem>() {
            @Override
            public int compare(CommonBookmarkItem a, CommonBookmarkItem b) {
                return a.getOrder() < b.getOrder() ? -1 : (a.getOrder() == b.getOrder() ? 0 : 1);
            }
        });
        for (CommonBookmarkItem item : items) {
            item.setID();
            item.setLevel(level);
            if (item.getItem() != null) {
                prepare(item.getItem(), level + 1);
            }
        }
    }

    /**
     * @return the item with the id anywhere in the tree, null when there is none
     */
    public static CommonBookmarkItem findCommonBook(List<CommonBookmarkItem> items, String id) {
        if (items == null || id == null) {
            return null;
        }
        for (CommonBookmarkItem item : items) {
            if (id.equals(item.getId())) {
                return item;
            }
            CommonBookmarkItem found = findCommonBook(item.getItem(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return the folder that holds the item with the id, null when the item is at the top level
     * or not found
     */
    public static CommonBookmarkItem findParent(List<CommonBookmarkItem> items, String id) {
        if (items == null || id == null) {
            return null;
        }
        for (CommonBookmarkItem item : items) {
            List<CommonBookmarkItem> children = item.getItem();
            if (children == null) {
                continue;
            }
            for (CommonBookmarkItem child : children) {
                if (id.equals(child.getId())) {
                    return item;
                }
            }
            CommonBookmarkItem found = findParent(children, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return the folders above the item with the id, from the top level (ROOT_ID, level -1,
     * titled as the common bookmarks) down to its parent; empty when the item is not found
     */
    public static ArrayList<FolderItem> getParentFolders(Context context, List<CommonBookmarkItem> items, String id) {
        ArrayList<FolderItem> result = new ArrayList<>();
        if (findCommonBook(items, id) == null) {
            return result;
        }
        CommonBookmarkItem parent = findParent(items, id);
        while (parent != null) {
            result.add(0, new FolderItem(parent.getId(), parent.getLabel(), parent.getLevel()));
            parent = findParent(items, parent.getId());
        }
        result.add(0, new FolderItem(ROOT_ID, context.getString(R.string.commonBookmark), -1));
        return result;
    }
}
