/*
 * Builds an AlertDialog from values stored in the fragment's arguments Bundle and reports its
 * events back to a host. The static factories only fill the Bundle under the ARG_ keys, and
 * onCreateDialog reads it back. It first picks the target fragment, or else the activity, as host
 * and copies whichever listener interfaces that host implements into the three listener fields.
 * Button clicks, list item clicks and the show event then go to those fields along with the target
 * request code, the fragment tag and the built dialog, and onDismiss forwards dismissal to the
 * same host. For each text, a literal string key wins over its resource-id key, so a factory
 * stores only one of the pair.
 */
package jp.co.zensavia.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * 共用化のためのダイアログフラグメント.<br/><br/>
 *
 * 使用方法<br/>
 * [パターン] CommonDialogFragment.onDialogButtonClick が呼ばれるパターン<br/>
 * CommonDialogFragment.newDialogInstance("タイトル","ほげhoge","OK","Cancel","Neutral");<br/><br/>
 *
 * [パターン] CommonDialogFragment.onDialogItemClick が呼ばれるパターン<br/>
 * CommonDialogFragment.newListDialogInstance("title",R.array.hoge_array); // hoge_arrayは任意の配列id<br/><br/>
 *
 *<br/><br/>
 * [パターン]　独自のレイアウトを使うパターン<br/>
 * (Viewのfindやsetのインスタンスメソッドは無し。ボタンのクリック処理時等に各IDごとにfindなどすること）<br/>
 * インスタンス＋setArguments  setArguments(Bundle args)<br/>
 * layoutIdとしてresource id値を渡すこと。<br/>
 * ボタンのResource idは、クリック時のjava側の処理で判別するイメージ<br/><br/>
 *
 * 使用例<br/>
 * dialog = CommonDialogFragment.newOkDialogInstance(title,message);<br/>
 * dialog.show(getFragmentManager(), "dialog"); used in Activity<br/>
 * getFragmentManager().beginTransaction().add(dialog, "dialog").commit(); used in Fragment<br/>
 */
public class CommonDialogFragment extends SSBDialogFragment {

    // Argumentsのキー
    public static final String    ARG_LAYOUT                = CommonDialogFragment.class.getName() + ".layout";
    /**
     * Keys are prefixed with the class name so they do not clash with other entries in the same
     * Bundle. Each text has a string key and a resource-id key, and onCreateDialog checks the
     * string key first.
     */
    public static final String    ARG_TITLE                 = CommonDialogFragment.class.getName() + ".title";
    public static final String    ARG_TITLE_RES_ID          = CommonDialogFragment.class.getName() + ".titleResId";
    public static final String    ARG_MESSAGE               = CommonDialogFragment.class.getName() + ".message";
    public static final String    ARG_MESSAGE_RES_ID        = CommonDialogFragment.class.getName() + ".messageResId";
    /**
     * Items from a string-array resource. If ARG_ITEMS_STRING is also present, its array replaces
     * this one.
     */
    public static final String    ARG_ITEMS_ID              = CommonDialogFragment.class.getName() + ".itemsId";
    public static final String    ARG_ITEMS_STRING          = CommonDialogFragment.class.getName() + ".itemsString";
    public static final String    ARG_POSITIVE_LABEL        = CommonDialogFragment.class.getName() + ".positiveLabel";
    public static final String    ARG_POSITIVE_LABEL_RES_ID = CommonDialogFragment.class.getName() + ".positiveLabelResId";
    public static final String    ARG_NEGATIVE_LABEL        = CommonDialogFragment.class.getName() + ".negativeLabel";
    public static final String    ARG_NEGATIVE_LABEL_RES_ID = CommonDialogFragment.class.getName() + ".negativeLabelResId";
    public static final String    ARG_NEUTRAL_LABEL         = CommonDialogFragment.class.getName() + ".neutralLabel";
    public static final String    ARG_NEUTRAL_LABEL_RES_ID  = CommonDialogInterface.class.getName() + "neutralLabelResId";

    // アクティビティまたはターゲットフラグメント（ターゲットフラグメントがある場合はそちらが使われる）
    public CommonDialogInterface.onShowListener         showListener;
    /**
     * Set by assignListeners and read through the static getters inside the builder's callbacks.
     * Null means the host does not handle that event, and the click is ignored.
     */
    public CommonDialogInterface.onClickListener        clickListener;
    public CommonDialogInterface.onItemClickListener    itemClickListener;

    /**
     * 生成したダイアログへの外部アクセス時に必要となる
     */
    public AlertDialog         dialog;

    /**
     * 任意の保持値
     */
    public Object                 value                     = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this object alive across configuration changes, together
        // with its dialog, value and listener fields, instead of rebuilding it from the arguments
        // alone.
        setRetainInstance(true);
    }

    /**
     * Reads the arguments in a fixed order: host listeners, title, message, custom layout, list
     * items, then the positive, negative and neutral buttons, and finally the show listener. Every
     * section is optional, so a Bundle holding only ARG_MESSAGE gives a message dialog with no
     * buttons. Each button callback passes on the builder's which value: BUTTON_POSITIVE (-1),
     * BUTTON_NEGATIVE (-2) or BUTTON_NEUTRAL (-3). One onDialogButtonClick can therefore tell the
     * buttons apart.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every factory in this class calls setArguments before returning, and the lookups below
        // depend on that.
        final Bundle args = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // リスナーの実装先を決める（ターゲットフラグメントが優先）
        if (getTargetFragment() != null) {
            // これはFragmentの子Dialogから利用される想定
            assignListeners(getTargetFragment());
        } else {
            // With no target fragment, the activity is the host. assignListeners only sets fields
            // for interfaces the host implements, so a field set earlier is not cleared when the
            // new host lacks that interface.
            assignListeners(getActivity());
        }

        // A string title beats a resource-id title. newOkCancelDialogInstance("Save", msg) stores
        // only ARG_TITLE, while newOkDialogInstance(messageResId) passes -1 for the title, so
        // neither key exists and the dialog has no title.
        if (args.containsKey(ARG_TITLE)) {
            builder.setTitle(args.getString(ARG_TITLE));
        } else if (args.containsKey(ARG_TITLE_RES_ID)) {
            builder.setTitle(args.getInt(ARG_TITLE_RES_ID));
        }

        if (args.containsKey(ARG_MESSAGE)) {
            builder.setMessage(args.getString(ARG_MESSAGE));
        } else if (args.containsKey(ARG_MESSAGE_RES_ID)) {
            builder.setMessage(args.getInt(ARG_MESSAGE_RES_ID));
        }

        if (args.containsKey(ARG_LAYOUT)) {
            // setView with an int inflates that layout into the dialog's content area. Nothing is
            // looked up here, so callers find their views by id on the dialog when handling
            // clicks.
            builder.setView(args.getInt(ARG_LAYOUT));
        }

        // Holds the list items. It stays null when neither items key is present.
        String[] array = null;

        if (args.containsKey(ARG_ITEMS_ID)) {
            array = getResources().getStringArray(args.getInt(ARG_ITEMS_ID));
        }
        // Checked after the resource array, so an explicit String array wins when both keys are
        // set.
        if (args.containsKey(ARG_ITEMS_STRING)) {
            array = args.getStringArray(ARG_ITEMS_STRING);
        }

        // An empty array is treated like a missing one, so no list is added.
        if (array != null && array.length > 0) {
            // The anonymous listener needs an effectively final reference, and array is reassigned
            // above, so it is copied to B. which indexes into the copy: tapping the third item
            // reports B[2] and 2.
            final String[] B = array;
            builder.setItems(array, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener is fetched at click time rather than at build time, so the
                    // callback uses whatever the field holds when the user taps.
                    if (getItemClickListener(CommonDialogFragment.this)!= null) {
                        getItemClickListener(CommonDialogFragment.this).onDialogItemClick(
                                getTargetRequestCode(),
                                getTag(),
                                getDialog(CommonDialogFragment.this),
                                B[which], which);
                    }
                }
            });
        }

        // Positive, negative and neutral buttons each take either a literal label or a string
        // resource, with the literal preferred. All six callbacks forward in the same way and
        // differ only in the which value the builder supplies.
        if (args.containsKey(ARG_POSITIVE_LABEL)) {
            builder.setPositiveButton(
                    args.getString(ARG_POSITIVE_LABEL),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getClickListener(CommonDialogFragment.this) != null) {
                                getClickListener(CommonDialogFragment.this).onDialogButtonClick(
                                        getTargetRequestCode(),
                                        getTag(),
                                        getDialog(CommonDialogFragment.this),
                                        which);
                            }
                        }});
        } else if (args.containsKey(ARG_POSITIVE_LABEL_RES_ID)) {
            builder.setPositiveButton(
                    args.getInt(ARG_POSITIVE_LABEL_RES_ID),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getClickListener(CommonDialogFragment.this) != null) {
                                getClickListener(CommonDialogFragment.this).onDialogButtonClick(
                                        getTargetRequestCode(),
                                        getTag(),
                                        getDialog(CommonDialogFragment.this),
                                        which);
                            }
                        }});
        }

        if (args.containsKey(ARG_NEGATIVE_LABEL)) {
            builder.setNegativeButton(
                    args.getString(ARG_NEGATIVE_LABEL),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getClickListener(CommonDialogFragment.this ) != null) {
                                getClickListener(CommonDialogFragment.this).onDialogButtonClick(
                                        getTargetRequestCode(),
                                        getTag(),
                                        getDialog(CommonDialogFragment.this),
                                        which);
                            }
                        }});
        } else if (args.containsKey(ARG_NEGATIVE_LABEL_RES_ID)) {
            builder.setNegativeButton(
                    args.getInt(ARG_NEGATIVE_LABEL_RES_ID),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getClickListener(CommonDialogFragment.this ) != null) {
                                getClickListener(CommonDialogFragment.this).onDialogButtonClick(
                                        getTargetRequestCode(),
                                        getTag(),
                                        getDialog(CommonDialogFragment.this),
                                        which);
                            }
                        }});
        }

        if (args.containsKey(ARG_NEUTRAL_LABEL)) {
            builder.setNeutralButton(
                    args.getString(ARG_NEUTRAL_LABEL),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getClickListener(CommonDialogFragment.this ) != null) {
                                getClickListener(CommonDialogFragment.this).onDialogButtonClick(
                                        getTargetRequestCode(),
                                        getTag(),
                                        getDialog(CommonDialogFragment.this),
                                        which);
                            }
                        }});
        } else if (args.containsKey(ARG_NEUTRAL_LABEL_RES_ID)) {
            builder.setNeutralButton(
                    args.getInt(ARG_NEUTRAL_LABEL_RES_ID),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getClickListener(CommonDialogFragment.this ) != null) {
                                getClickListener(CommonDialogFragment.this).onDialogButtonClick(
                                        getTargetRequestCode(),
                                        getTag(),
                                        getDialog(CommonDialogFragment.this),
                                        which);
                            }
                        }});
        }

        // 生成したAlertDialog自身を外部から参照できるようにインスタンスフィールドとして保持する
        dialog = builder.create();

        // リスナー内で呼ばれるメソッドは、必ず本CommonDialogFragment::dialogが初期化されている前提で利用しているので注意
        if (showListener!=null) {
            // The show callback is attached only if the host implemented onShowListener when the
            // dialog was built. The callback reads the dialog field, which create() has already
            // filled on the line above.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    getShowListener(CommonDialogFragment.this).onDialogShow(
                            getTargetRequestCode(),
                            getTag(),
                            getDialog(CommonDialogFragment.this));
                }
            });
        }

        // The same instance is kept in the dialog field, so getDialog(this) returns the dialog the
        // framework shows.
        return dialog;
    }

    /**
     * Inside the onClick and onShow callbacks, a parameter named dialog hides this field, so the
     * callbacks read the built AlertDialog through this accessor.
     */
    public static AlertDialog getDialog(CommonDialogFragment obj) {
        return obj.dialog;
    }


    public static CommonDialogInterface.onItemClickListener getItemClickListener(CommonDialogFragment obj) {
        return obj.itemClickListener;
    }

    public static CommonDialogInterface.onClickListener getClickListener(CommonDialogFragment obj) {
        return obj.clickListener;
    }

    public static CommonDialogInterface.onShowListener getShowListener(CommonDialogFragment obj) {
        return obj.showListener;
    }

    // Dismiss時にアクティビティまたはターゲットフラグメントへ転送する
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Picks the host the same way as onCreateDialog, target fragment first, and forwards only
        // if that host implements DialogInterface.OnDismissListener. The superclass handling runs
        // before the host is told.
        super.onDismiss(dialog);

        Object obj = getActivity();
        if (getTargetFragment() != null) {
            obj = getTargetFragment();
        }
        if (obj instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) obj).onDismiss(dialog);
        }
    }

    /**
     * ダイアログのイベントを受け取るリスナー
     */
    public interface CommonDialogInterface {
        public interface onClickListener {
            /**
             * which is the builder's button constant, for example -1 for the positive button.
             */
            void onDialogButtonClick(int requestCode, String tag, Dialog dialog, int which);
        }
        public interface onItemClickListener {
            /**
             * selectionText is the tapped item's string and selectCode is its zero-based position
             * in the list.
             */
            void onDialogItemClick(int requestCode, String tag, Dialog dialog, String selectionText, int selectCode);
        }
        public interface onShowListener {
            /**
             * Receives the same built AlertDialog that the click callbacks get.
             */
            void onDialogShow(int requestCode, String tag, Dialog dialog);
        }
    }

    /**
     * 任意の値のセット
     */
    public void setValue(Object value) {
        // Kept only in this field and never in the arguments Bundle, so it lasts as long as this
        // fragment instance, which setRetainInstance keeps across configuration changes.
        this.value = value;
    }
    /**
     * 任意の値の取得
     */
    public Object getValue() {
        return value;
    }

    // Activityとの連携メソッド

    // 実装されているリスナーだけを取り込む
    public final void assignListeners(Object o) {
        // Each interface is checked on its own, so one host can receive clicks, item clicks and
        // show events, or any subset of them.
        if (o instanceof CommonDialogInterface.onClickListener) {
            clickListener = (CommonDialogInterface.onClickListener) o;
        }
        if (o instanceof CommonDialogInterface.onItemClickListener) {
            itemClickListener = (CommonDialogInterface.onItemClickListener) o;
        }
        if (o instanceof CommonDialogInterface.onShowListener) {
            showListener = (CommonDialogInterface.onShowListener) o;
        }
    }

    // インスタンスを生成するメソッド

    public static CommonDialogFragment newDialogInstance(
            String title,
            String message,
            String positiveLabel,
            String negativeLabel) {
        // Delegates with a null neutral label, so no neutral button is added.
        return newDialogInstance(title, message, positiveLabel, negativeLabel, null);
    }
    public static CommonDialogFragment newDialogInstance(
            String title,
            String message,
            String positiveLabel,
            String negativeLabel,
            String acutrual) {
        // 引数の値をArgumentsに保持する
        final CommonDialogFragment obj = new CommonDialogFragment();
        final Bundle args = new Bundle();

        // Null arguments are skipped, so their keys are absent and onCreateDialog leaves that part
        // out. For example, a null negativeLabel gives a dialog with only the positive and neutral
        // buttons.
        if (title != null) {
            args.putString(ARG_TITLE, title);
        }
        if (message != null) {
            args.putString(ARG_MESSAGE, message);
        }
        if (positiveLabel != null) {
            args.putString(ARG_POSITIVE_LABEL, positiveLabel);
        }
        if (negativeLabel != null) {
            args.putString(ARG_NEGATIVE_LABEL, negativeLabel);
        }
        if (acutrual != null) {
            args.putString(ARG_NEUTRAL_LABEL, acutrual);
        }


        obj.setArguments(args);
        return obj;
    }

    public static CommonDialogFragment newDialogInstance(
            String title,
            String message,
            @StringRes int positiveLabelResId,
            @StringRes int negativeLabelResId,
            @StringRes int acutralResId) {
        // 引数の値をArgumentsに保持する
        final CommonDialogFragment obj = new CommonDialogFragment();
        final Bundle args = new Bundle();

        if (title != null) {
            args.putString(ARG_TITLE, title);
        }
        if (message != null) {
            args.putString(ARG_MESSAGE, message);
        }
        // A label id of 0 or less, such as the -1 the shortcut factories pass, leaves that button
        // out.
        if (positiveLabelResId > 0) {
            args.putInt(ARG_POSITIVE_LABEL_RES_ID, positiveLabelResId);
        }
        if (negativeLabelResId > 0) {
            args.putInt(ARG_NEGATIVE_LABEL_RES_ID, negativeLabelResId);
        }
        if (acutralResId > 0) {
            args.putInt(ARG_NEUTRAL_LABEL_RES_ID, acutralResId);
        }

        obj.setArguments(args);
        return obj;
    }

    /**
     * Unlike newDialogInstance, the title and items are stored without null checks. A null or
     * empty items array leaves the dialog without a list, because onCreateDialog skips it.
     */
    public static CommonDialogFragment newListDialogInstance(String title, String[] items) {
        // 引数の値をArgumentsに保持する
        final CommonDialogFragment obj = new CommonDialogFragment();
        final Bundle args = new Bundle();

        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS_STRING, items);

        obj.setArguments(args);
        return obj;
    }

    public static CommonDialogFragment newDialogInstance(
            @StringRes int titleResId,
            @StringRes int messageResId,
            @StringRes int positiveLabelResId,
            @StringRes int negativeLabelResId) {
        // The -1 neutral id fails the > 0 check, so no neutral button is stored.
        return newDialogInstance(titleResId, messageResId, positiveLabelResId, negativeLabelResId, -1);
    }
    public static CommonDialogFragment newDialogInstance(
            @StringRes int titleResId,
            @StringRes int messageResId,
            @StringRes int positiveLabelResId,
            @StringRes int negativeLabelResId,
            @StringRes int acutralResId) {
        // 引数の値をArgumentsに保持する
        final CommonDialogFragment obj = new CommonDialogFragment();
        final Bundle args = new Bundle();

        // Resource ids are stored only when positive, and -1 is how the factories say "omit".
        // newOkCancelDialogInstance(messageResId) passes (-1, messageResId, ok, cancel, -1), which
        // leaves only the message, positive and negative id keys in the Bundle.
        if (titleResId > 0) {
            args.putInt(ARG_TITLE_RES_ID, titleResId);
        }
        if (messageResId > 0) {
            args.putInt(ARG_MESSAGE_RES_ID, messageResId);
        }
        if (positiveLabelResId > 0) {
            args.putInt(ARG_POSITIVE_LABEL_RES_ID, positiveLabelResId);
        }
        if (negativeLabelResId > 0) {
            args.putInt(ARG_NEGATIVE_LABEL_RES_ID, negativeLabelResId);
        }
        if (acutralResId > 0) {
            args.putInt(ARG_NEUTRAL_LABEL_RES_ID, acutralResId);
        }

        obj.setArguments(args);
        return obj;
    }

    /**
     * AlertBuilder で動的に生成される定型パターンのインスタンス（ok/Canceldialog）
     */
    public static CommonDialogFragment newOkCancelDialogInstance(String title, String message) {
        // The platform ok and cancel ids pass the > 0 check, so both buttons are stored, while -1
        // drops the neutral one.
        return newDialogInstance(title, message, android.R.string.ok, android.R.string.cancel, -1);
    }
    /**
     * AlertBuilder で動的に生成される定型パターンのインスタンス（ok/Canceldialog）
     */
    public static CommonDialogFragment newOkCancelDialogInstance(
            @StringRes int titleResId,
            @StringRes int messageResId) {
        return newDialogInstance(titleResId, messageResId, android.R.string.ok, android.R.string.cancel, -1);
    }
    /**AlertBuilder で動的に生成される定型パターンのインスタンス（ok/Canceldialog) (titleなし)
     */
    public static CommonDialogFragment newOkCancelDialogInstance(@StringRes int messageResId) {
        // Passing -1 as the title means no title key, so the dialog shows a message and two
        // buttons only.
        return newDialogInstance(-1, messageResId, android.R.string.ok, android.R.string.cancel, -1);
    }


    /**
     * AlertBuilder で動的に生成される定型パターンのインスタンス（okonlydialog）
     */
    public static CommonDialogFragment newOkDialogInstance(String title, String message) {
        // Only the positive button is stored, because the negative and neutral ids are -1.
        return newDialogInstance(title, message, android.R.string.ok, -1, -1);
    }
    /**
     * AlertBuilder で動的に生成される定型パターンのインスタンス（okonlydialog）( タイトルがなく、メッセージ本文のみ)
     */
    public static CommonDialogFragment newOkDialogInstance( @StringRes int messageResId) {
        return newDialogInstance(-1, messageResId, android.R.string.ok, -1, -1);
    }
    /**
     * OK-only dialog with a title and a message, both given as resource ids.
     */
    public static CommonDialogFragment newOkDialogInstance(@StringRes int titleResId, @StringRes int messageResId) {
        return newDialogInstance(titleResId, messageResId, android.R.string.ok, -1, -1);
    }


    /**
     * AlertBuilder で動的に生成される定型パターンのインスタンス（string　Array型（title有り））
     */
    public static CommonDialogFragment newListDialogInstance(String title, int itemsId) {
        final CommonDialogFragment obj = new CommonDialogFragment();
        final Bundle args = new Bundle();

        args.putString(ARG_TITLE, title);
        // The resource array is resolved with getResources() only when onCreateDialog builds the
        // dialog, not here.
        args.putInt(ARG_ITEMS_ID, itemsId);

        obj.setArguments(args);
        return obj;
    }

    /**
     * AlertBuilder で動的に生成される定型パターンのインスタンス（string　Array型（titleはリソースid））
     */
    public static CommonDialogFragment newListDialogInstance(
            @StringRes int titleResId,
            @ArrayRes int itemsId) {
        // 引数の値をArgumentsに保持する
        final CommonDialogFragment obj = new CommonDialogFragment();
        final Bundle args = new Bundle();

        // titleResId is stored with no > 0 check, so any value given reaches
        // builder.setTitle(int).
        args.putInt(ARG_TITLE_RES_ID, titleResId);
        args.putInt(ARG_ITEMS_ID, itemsId);

        obj.setArguments(args);
        return obj;
    }

    /**AlertBuilder で動的に生成される定型パターンのインスタンス（string型(title有り））
     */
    public static CommonDialogFragment newListDialogInstance(@StringRes int titleResId, String[] items) {
        // 引数の値をArgumentsに保持する
        final CommonDialogFragment obj = new CommonDialogFragment();
        final Bundle args = new Bundle();

        // Both keys are stored as given, and no resource array key is set, so the list shows
        // exactly these items.
        args.putInt(ARG_TITLE_RES_ID, titleResId);
        args.putStringArray(ARG_ITEMS_STRING, items);

        obj.setArguments(args);
        return obj;
    }
}
