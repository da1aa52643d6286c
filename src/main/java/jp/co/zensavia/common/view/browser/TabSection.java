/*
 * A Parcelable description of one tab: a title, the class name of the fragment to show, and its
 * argument bundle, all keyed by an id. The id is a random UUID fixed at construction and carried
 * through parcelling. It also serves as the fragment tag.
 */
package jp.co.zensavia.common.view.browser;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class TabSection implements Parcelable {
    public final String id;
    public String title;
    public String fragmentClassName;
    public Bundle args;

    public TabSection(String title, Class fragmentClass, Bundle args) {
        // A fresh UUID for each new tab keeps ids, and so fragment tags, distinct between tabs.
        this.id = UUID.randomUUID().toString();
        this.title = title;
        // Only the class name is kept so it can be written to a Parcel; fragmentClass must not be
        // null.
        this.fragmentClassName = fragmentClass.getName();
        this.args = args;
    }

    public TabSection(Parcel in) {
        // Reads the fields in the same order writeToParcel writes them.
        this.id = in.readString();
        this.title = in.readString();
        this.fragmentClassName = in.readString();
        this.args = in.readBundle(this.getClass().getClassLoader());
    }


    public String getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * リネーム
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getFragmentClassName() {
        return fragmentClassName;
    }

    /**
     * Same value as getID, so a tab's fragment can be found by its tag.
     */
    public String getFragmentTag() {
        return id;
    }

    public Bundle getArgs() {
        return args;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(fragmentClassName);
        dest.writeBundle(args);
    }

    public static final Creator<TabSection> CREATOR = new Creator<TabSection>() {
        @Override
        public TabSection createFromParcel(Parcel in) {
            return new TabSection(in);
        }

        @Override
        public TabSection[] newArray(int size) {
            return new TabSection[size];
        }
    };
}
