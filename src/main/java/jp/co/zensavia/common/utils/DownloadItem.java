/*
 * Describes a downloaded file, a local folder or an entry inside a zip archive, and builds a tree
 * of child items beneath folders and archives. Construction classifies the item: detectType sets
 * bit flags (1 archive, 2 entry, 4 folder, 8 Office document) and chooses a Type from the file
 * extension. The four-argument constructor then expands children, either by listing a directory
 * recursively or by reading zip headers and placing each entry with addToTree. Comparators sort
 * items by name or by date, and the item travels between components as a Parcel whose reader
 * mirrors the writer field for field.
 */
package jp.co.zensavia.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.securebrowserpro.R;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jUtil;

public class DownloadItem implements Parcelable, Cloneable {
    /**
     * Maps each file kind to an icon resource and the lower-case extensions that identify it;
     * FOLDER and OTHER carry only an empty string, so extension matching never selects them.
     */
    static public enum Type {
        FOLDER(R.mipmap.folder, ""),
        ZIP(R.mipmap.zip_file, "zip"),
        OTHER(R.mipmap.file, ""),
        WORD(R.mipmap.doc_file, "doc", "docx"),
        XLS(R.mipmap.xls_file, "xls", "xlsx"),
        PDF(R.mipmap.pdf_file, "pdf"),
        PPT(R.mipmap.ppt_file, "ppt", "pptx"),
        TXT(R.mipmap.text_file, "txt", "csv"),
        HTML(R.mipmap.html_file, "htm", "html", "shtml", "phtml", "xml"),
        BMP(R.mipmap.bmp_file, "bmp"),
        GIF(R.mipmap.gif_file, "gif"),
        JPG(R.mipmap.jpg_file, "jpg", "jpeg", "jpe", "jps"),
        PNG(R.mipmap.png_file, "png"),
        WMF(R.mipmap.wmf_file, "wmf", "emf"),
        TIFF(R.mipmap.tiff_file, "tif", "tiff"),
        XDW(R.mipmap.xdw_file, "xdw"),
        XBD(R.mipmap.xbd_file, "xbd"),
        XCT(R.mipmap.xct_file, "xct");

        private final String[] extensions;
        private int drawableId;

        /**
         * Copies the varargs array, so the enum keeps its own list of extensions.
         */
        Type(int drawableId_, String... extensions_) {
            drawableId = drawableId_;
            if (extensions_ == null) {
                extensions = null;
            } else {
                extensions = extensions_.clone();
            }
        }

        /**
         * Matches case-insensitively against any listed extension, so "PDF" matches PDF.
         */
        public boolean equal(String extension) {
            if (extensions == null) {
                return false;
            }

            for (String s : extensions) {
                if (s.equalsIgnoreCase(extension)) {
                    return true;
                }
            }
            return false;
        }

        public int toDrawableId() {
            return drawableId;
        }

        @NonNull
        @Override
        public String toString() {
            // Joins multiple extensions with commas, so for example HTML gives
            // "htm,html,shtml,phtml,xml"; detectType splits this string back apart.
            if (extensions == null) {
                return "";
            }
            if (extensions.length == 1) {
                return extensions[0];
            } else {
                String s = "";
                for (String e : extensions) {
                    s += e + ",";
                }
                return s.substring(0, s.length() - 1);
            }

        }
    }

    // Compares the names without extension first, then the full names
    public static Comparator<DownloadItem> NameComparator = new Comparator<DownloadItem>() {
        @Override
        public int compare(DownloadItem o1, DownloadItem o2) {
            String s1 = nameOf(o1);
            String s2 = nameOf(o2);

            int c;
            // Only an index above 0 trims the name, so a name starting with a dot such as
            // ".profile" is compared whole, while "a.b.txt" compares as "a".
            int index1 = s1.indexOf(".");
            s1 = index1 > 0 ? s1.substring(0, index1) : s1;
            int index2 = s2.indexOf(".");
            s2 = index2 > 0 ? s2.substring(0, index2) : s2;
            c = s1.compareTo(s2);

            if (c == 0)
                return nameOf(o1).compareTo(nameOf(o2));
            else
                return c;
        }
    };

    /**
     * Orders newest first by comparing o2's date with o1's.
     */
    public static Comparator<DownloadItem> DateComparator = new Comparator<DownloadItem>() {
        @Override
        public int compare(DownloadItem o1, DownloadItem o2) {
            return dateOf(o2).compareTo(dateOf(o1));
        }
    };

    public static String nameOf(DownloadItem item) {
        return item.name;
    }

    public static Date dateOf(DownloadItem item) {
        return item.date;
    }

    @SerializedName("path")
    private String path;
    @SerializedName("name")
    private String name;
    @SerializedName("displayName")
    private String displayName;
    @SerializedName("type")
    private Type type;
    @SerializedName("dateTime")
    private Date date;
    @SerializedName("from")
    private String fromUrl;
    @SerializedName("size")
    private Long size;
    // 1: zip archive, 2: zip entry, 4: folder, 8: Office Open XML document
    @SerializedName("flags")
    private int flags = 0;
    /**
     * Child nodes, filled for folders and zip archives; null means the item has no children, while
     * an empty list means a folder with nothing in it.
     */
    @SerializedName("item")
    private List<DownloadItem> children = null;

    /**
     * The loaded argument marks an item that lives inside a zip archive, where path names the
     * archive rather than the entry.
     */
    public DownloadItem(String name, String fromUrl, String path, Long size, boolean loaded) {
        this.name = name;
        this.displayName = name;
        this.fromUrl = fromUrl;
        this.path = path;
        this.size = size;
        this.type = detectType(loaded);
        // Zip entries whose names end in "/" are directories inside the archive, so they become
        // folders even though nothing exists on disk.
        if (loaded && this.type == Type.OTHER && this.name.endsWith("/")) {
            this.type = Type.FOLDER;
            this.flags |= 4;
        }
        // Local paths that resolve to a directory become folders as well; zip entries skip this
        // because their path is the archive file.
        if (type == Type.OTHER) {
            if (new File(this.path).isDirectory()) {
                this.type = Type.FOLDER;
                this.flags |= 4;
            }
        }
    }

    /**
     * After classifying the item, it expands the children; zip archives are read from their
     * headers, while folders are listed recursively because each child is built through this same
     * constructor.
     */
    public DownloadItem(String name, String fromUrl, String path, Long size) {
        this(name, fromUrl, path, size, false);
        if (type == Type.ZIP) {
            loadZipEntries();
        } else if (type == Type.FOLDER) {
            children = listChildren(new File(getParentPath(), this.name));
        }
    }

    /**
     * Returns null for a non-directory and an empty list when listFiles fails; directory children
     * get a trailing separator on their name so that they are classified as folders.
     */
    private List<DownloadItem> listChildren(File file) {
        if (!file.isDirectory()) {
            return null;
        }
        List<DownloadItem> children = new ArrayList<>();
        File[] files = file.listFiles();
        if (files == null) {
            return children;
        }
        for (File child : files) {
            DownloadItem item = new DownloadItem(child.getName()
                    + (child.isDirectory() ? File.separator : "")
                    , fromUrl,
                    child.getPath(),
                    child.length());
            item.setDownloadDateTime(new Date(child.lastModified()));
            children.add(item);
        }
        return children;
    }

    /**
     * Cuts path at its last '/', for example "/dl/a/b.zip" gives "/dl/a"; this assumes path
     * contains a '/'.
     */
    public String getParentPath() {
        return path.substring(0, path.lastIndexOf('/'));
    }

    /**
     * Archives and zip entries match only when the other item's entry name and archive path both
     * agree; every other item matches on path alone.
     */
    @Override
    public boolean equals(Object obj) {
        if (isZipFile()) {
            return obj instanceof DownloadItem && name.equals(((DownloadItem) obj).getZipEntryName()) && path.equals(((DownloadItem) obj).getPath());
        } else {
            return obj instanceof DownloadItem && path.equals(((DownloadItem) obj).getPath());
        }
    }

    /**
     * Works out the flag bits and the Type together; flags are computed only while still 0, so
     * later calls reuse the bits that are already stored.
     */
    private Type detectType(boolean isLoaded) {
        Type fileType = Type.OTHER;

        if (flags == 0) {
            int mask = 0;
            if (isLoaded) {
                mask |= 2;
            }
            // Bit 1 is set whenever path opens as a valid zip; a zip entry shares its archive's
            // path, so it ends up with flags 3.
            if (isValidZipFile2()) {
                mask |= 1;
            }
            flags = mask;
        }

        String extension = null;
        int index = name.lastIndexOf('.');
        // Uses the text after the last dot; an index of 0 means a leading-dot name, which gets no
        // extension and stays OTHER.
        if (index > 0) {
            extension = name.substring(index + 1).toLowerCase();
            for (Type type : Type.values()) {
                if (!type.toString().isEmpty()) {
                    String fileExt[] = type.toString().split(",");
                    for (String e : fileExt) {
                        if (extension.equals(e)) {
                            fileType = type;
                        }
                    }
                }
            }
        }
        // Zip entries are typed purely by their extension and keep flags 3 without the Office bit.
        if (isLoaded) {
            return fileType;
        }

        // A file on disk that is a valid zip becomes ZIP unless its extension is an Office Open
        // XML one. For example, "report.docx" keeps Type WORD and gets flags 9, while "data.jar"
        // or a name with no extension becomes ZIP.
        if (hasFlag(false)) {
            // Clears the Office bit before deciding afresh, so a rename through update can drop or
            // add it.
            flags &= 0xf7;
            if (extension == null) {
                return Type.ZIP;
            }
            for (OfficeExtension ext : OfficeExtension.values()) {
                if (ext.toString().equals(extension.toLowerCase())) {
                    flags |= 8;
                    return fileType;
                }
            }
            return Type.ZIP;
        }
        return fileType;
    }

    /**
     * Fills the children from the archive's central directory using zip4j first, then falls back
     * to java.util.zip if zip4j throws; entries are placed only after one of the readers has
     * produced the whole list.
     */
    private void loadZipEntries() {
        if (type != Type.ZIP) {
            return;
        }

        SSBLog.v();
        List<DownloadItem> tmpZipList = new ArrayList<>();
        boolean isZipException = false;
        try {
            ZipFile zipFile = new ZipFile(path);
            List fileHeaderList = zipFile.getFileHeaders();
            for (int i = 0; i < fileHeaderList.size(); i++) {
                FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                String fileName = fileHeader.getFileName();
                DownloadItem item = new DownloadItem(fileName,
                        fromUrl,
                        path,
                        fileHeader.getUncompressedSize(),
                        true);
                item.setDownloadDateTime(new Date(Zip4jUtil.dosToJavaTme(fileHeader.getLastModFileTime())));
                // Names without the UTF-8 header flag are turned back into raw bytes via
                // ISO-8859-1, which maps each char to one byte, and the result of
                // SSBUtils.charsetDecode becomes the display name, while name keeps the raw header
                // text.
                if (!fileHeader.isFileNameUTF8Encoded()) {
                    byte[] filenamebyteArray = fileName.getBytes();
                    try {
                        filenamebyteArray = fileName.getBytes("iso-8859-1");
                    } catch (UnsupportedEncodingException e) {
                        SSBLog.d(e);
                    }
                    item.setDisplayName(SSBUtils.charsetDecode(filenamebyteArray));
                }
                tmpZipList.add(item);
            }
        } catch (ZipException e) {
            isZipException = true;
            SSBLog.d(e);
        }

        // Discards any entries zip4j read before failing, so no entry appears twice.
        if (isZipException) {
            tmpZipList.clear();
            java.util.zip.ZipFile zipFile = null;
            try {
                zipFile = new java.util.zip.ZipFile(path);
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Unlike the zip4j path, this does not re-decode names.
                    DownloadItem item = new DownloadItem(entry.getName(),
                            fromUrl,
                            path,
                            entry.getSize(),
                            true);
                    item.setDownloadDateTime(new Date(entry.getTime()));
                    tmpZipList.add(item);
                }
            } catch (IOException e) {
                SSBLog.d(e);
            } finally {
                try {
                    if (zipFile != null) {
                        zipFile.close();
                    }
                } catch (IOException e) {
                    SSBLog.d(e);
                }
            }
        }
        if (tmpZipList.size() > 0) {
            for (DownloadItem item : tmpZipList) {
                addToTree(item);
            }
        }
    }

    /**
     * Walks the entry's '/'-separated path from this item down, creating missing intermediate
     * folders. For example, "docs/img/a.png" creates or reuses "docs/" and then "img/", and adds
     * the entry under "img/". It returns false for items without an entry name.
     */
    private boolean addToTree(DownloadItem item) {
        if (item == null) {
            return false;
        }
        if (item.getZipEntryName() == null || item.getZipEntryName().length() == 0) {
            return false;
        }
        String[] zipPaths = item.getZipEntryName().split("/");
        // Splits the display name in step with the raw name, so created folders get decoded
        // display names; this relies on both having the same number of segments.
        String[] zipNames = item.getFullDisplayName().split("/");

        DownloadItem parentItem = this;
        for (int i = 0; i < zipPaths.length; i++) {
            if (parentItem.getItem() == null) {
                parentItem.setItem(new ArrayList<DownloadItem>());
            }
            if (i != zipPaths.length - 1) {
                DownloadItem child = null;
                for (DownloadItem downloadItem : parentItem.getItem()) {
                    // getName drops the trailing "/", so an existing folder entry "docs/" is found
                    // under the segment "docs".
                    if (downloadItem.getName().equals(zipPaths[i])) {
                        child = downloadItem;
                        break;
                    }
                }
                if (child == null) {
                    // New intermediate folders are built as zip entries with size 0 and take their
                    // date from the entry being added.
                    child = new DownloadItem(zipPaths[i] + "/", fromUrl, path, 0L, true);
                    child.setDownloadDateTime(item.getDate());
                    child.setDisplayName(zipNames[i] + "/");
                    parentItem.getItem().add(child);
                }
                parentItem = child;
            } else {
                // A folder entry is skipped when an equal item already sits at that level, such as
                // a folder created earlier from a deeper entry; files are always appended.
                if (item.isFolder()) {
                    if (parentItem.getItem().indexOf(item) == -1) {
                        parentItem.getItem().add(item);
                    }
                } else {
                    parentItem.getItem().add(item);
                }
                break;
            }
        }
        return true;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Shows only "HH:mm" for a date on today's calendar day and "yyyy/MM/dd HH:mm" otherwise; for
     * example, a download made this morning reads "09:30". It returns an empty string when there
     * is no date.
     */
    public String getDateTime() {
        if (date == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        String currentDate = String.format(
                Locale.getDefault(),
                "%d/%02d/%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

        String tmpDateTime = dateFormat.format(date);
        if (tmpDateTime.contains(currentDate)) {
            String[] tmpDate = tmpDateTime.split(" ");
            return tmpDate[1];
        } else {
            return tmpDateTime;
        }
    }

    /**
     * Returns the last '/' segment, so a display name such as "a/b/" yields "b".
     */
    public String getDisplayName() {
        String[] buf = displayName.split("/");
        return buf[buf.length - 1];
    }

    public String getFromUrl() {
        return fromUrl;
    }

    public String getFullDisplayName() {
        return displayName;
    }

    public List<DownloadItem> getItem() {
        return children;
    }

    /**
     * Returns the last segment of the name, which for a zip entry drops the directories inside the
     * archive.
     */
    public String getName() {
        String[] buf = name.split("/");
        return buf[buf.length - 1];
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    /**
     * Scales by powers of 1024 and keeps up to two decimals. For example, 1536 bytes gives "1.5KB"
     * and 1500000 bytes gives "1.43MB". Folders and unknown or negative sizes give an empty
     * string.
     */
    public String getSizeToString() {
        if (type == Type.FOLDER) {
            return "";
        }
        if (size == null || size < 0) {
            return "";
        }

        DecimalFormat format = new DecimalFormat("#,###.##");
        String fileSize = "";
        if (size < 1024F) {
            fileSize = format.format(size) + "byte";
        } else if (size < 1048576F) {
            fileSize = format.format(size / 1024F) + "KB";
        } else if (size < 1073741824F) {
            fileSize = format.format(size / 1048576F) + "MB";
        } else {
            fileSize = format.format(size / 1073741824F) + "GB";
        }
        return fileSize;
    }

    public String getTime() {
        if (date == null) {
            return "";
        } else {
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return timeFormat.format(date);
        }
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns the raw name for zip entries and for plain zip archives, but null for Office
     * documents and non-zip files, because hasFlag(true) rejects items that have bit 8 set.
     */
    public String getZipEntryName() {
        if (isZipFile()) {
            return name;
        }
        return null;
    }

    public boolean isXdwDocument() {
        return type == Type.XDW
                || type == Type.XBD
                || type == Type.XCT;
    }

    public boolean hasChild() {
        return children != null;
    }

    /**
     * Treats an exception from zip4j as "not a zip".
     */
    private boolean isValidZipFile2() {
        try {
            ZipFile zipFile = new ZipFile(path);
            return zipFile.isValidZipFile();
        } catch (ZipException e) {
            return false;
        }
    }

    public boolean isFolder() {
        return (flags & 4) == 4;
    }

    public boolean isZipEntry() {
        return (flags & 2) == 2;
    }

    public boolean isZipFile() {
        return hasFlag(true);
    }

    /**
     * Checks for bit 1, and with includeOffice it also requires bit 8 to be clear. For example,
     * flags 9 fail (9 & 9 = 9) while flags 3 pass (3 & 9 = 1).
     */
    private boolean hasFlag(boolean includeOffice) {
        int mask = 1;
        if (includeOffice) {
            mask |= 8;
        }
        return (flags & mask) == 1;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Renames the item and reclassifies it, but folders return early and keep both their type and
     * their children.
     */
    public void update(String fileName, String path) {
        this.name = fileName;
        this.path = path;
        if (isFolder()) {
            return;
        }
        // Passes isZipEntry as the loaded flag, so entries are retyped by extension only and are
        // not checked against the archive on disk.
        this.type = detectType(isZipEntry());
        // Reads the archive only if no children were loaded before, which avoids adding every
        // entry a second time.
        if (type == Type.ZIP && hasFlag(false) && !hasChild()) {
            loadZipEntries();
        }
        // Drops children when the new name no longer makes the item an archive or a folder.
        if (type != Type.ZIP && type != Type.FOLDER && hasChild()) {
            children.clear();
            children = null;
        }
    }

    public void setDownloadDateTime(Date date) {
        this.date = date;
    }

    public void setItem(List<DownloadItem> children) {
        this.children = children;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Encodes null strings as "" and a null size as -1 so the reader can restore them; as a
     * result, a genuinely empty name or URL comes back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Type is stored by its ordinal, so both sides depend on the declaration order of the
        // constants.
        dest.writeInt(type.ordinal());
        dest.writeString(name == null ? "" : name);
        dest.writeString(displayName == null ? "" : displayName);
        dest.writeSerializable(date);
        dest.writeString(fromUrl == null ? "" : fromUrl);
        dest.writeLong(size == null ? -1 : size);
        dest.writeString(path == null ? "" : path);
        dest.writeInt(this.flags);
        // A null children list is written as an empty list, and the reader turns an empty list
        // back into null.
        dest.writeTypedList(children == null ? new ArrayList<DownloadItem>() : children);
    }

    public static final Parcelable.Creator<DownloadItem> CREATOR
            = new Parcelable.Creator<DownloadItem>() {
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };

    /**
     * Reads the fields in exactly the writer's order and maps the "" and -1 sentinels back to
     * null.
     */
    DownloadItem(Parcel in) {
        type = Type.values()[in.readInt()];
        String _name = in.readString();
        name = _name.isEmpty() ? null : _name;
        String _displayName = in.readString();
        displayName = _displayName.isEmpty() ? null : _displayName;
        date = (Date) in.readSerializable();
        String _fromUrl = in.readString();
        fromUrl = _fromUrl.isEmpty() ? null : _fromUrl;
        long _size = in.readLong();
        size = _size < 0 ? null : _size;
        String _path = in.readString();
        path = _path.isEmpty() ? null : _path;
        flags = in.readInt();
        if (children == null) {
            children = new ArrayList<>();
        }
        in.readTypedList(children, DownloadItem.CREATOR);
        // Restores null for childless items, so hasChild stays false for them after a round trip.
        if (children.isEmpty()) {
            children = null;
        }
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the children list and the Date with
     * the original.
     */
    @Override
    public DownloadItem clone() throws CloneNotSupportedException {
        return (DownloadItem) super.clone();
    }

    /**
     * Extensions of zip-based Office formats, compared in lower case by detectType to keep such
     * files from being treated as plain archives.
     */
    public enum OfficeExtension {
        DOCX,
        XLSX,
        PPTX,
        DOCM,
        XLSM,
        PPTM;

        public String toString() {
            return super.toString().toLowerCase();
        }
    }
}
