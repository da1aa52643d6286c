/*
 * Parses an HTML page with jsoup and builds JavaScript snippets that click elements, set values or
 * submit forms on that page. The lookup methods (selectElements, findSubmitButtons,
 * getElementById) find the target in the parsed document using the unescaped value. The builders
 * then fill resource string templates with values passed through EscapeChar, preferring an
 * element's id when it has one. Lookups that run through existDocument or selectElements return
 * false or null when no HTML was given.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.securebrowserpro.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * パースされたHTML情報から必要な情報を抽出するクラス
 */
public class HTMLParser {

    /**
     * Null when the constructor received null or empty HTML; existDocument reports this state.
     */
    public final Document document;
    public Context context;

    /***
     * HTMLを解析し新たにインスタンスを生成する
     * <pre>
     * 取得したHTMLを解析する
     * </pre>
     * @param context コンテキスト
     * @param html 取得したHTML
     */
    public HTMLParser(Context context, String html)
    {
        super();
        this.context = context;
        // Empty input is treated like null, so no empty document is ever parsed.
        if (html != null && !html.isEmpty()) {
            this.document = Jsoup.parse(html);
        } else {
            this.document = null;
        }
    }

    public String EscapeChar(String script){

        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again.
        script = script.replace("\\", "\\\\");
        script = script.replace("'", "\\'");
        script = script.replace( "\"", "\\\"");
        script = script.replace("/", "\\/");
        // With quotes, slash, angle brackets and line breaks escaped, the text can be placed
        // inside a quoted JavaScript string; for example it's becomes it\'s and a newline becomes
        // \n.
        script = script.replace("<", "\\x3c");
        script = script.replace(">", "\\x3e");
        script = script.replace("\r", "\\r");
        script = script.replace("\n", "\\n");

        return script;
    }



    /**
     * HTML上に要素が存在するかチェックする
     * 
     * @param tagName 要素のタグ名
     * @param attrKey 要素属性のキー
     * @param value 要素属性の値
     * @return HTML上に要素が存在ならtrue,要素が存在しないないならfalse
     */
    public boolean existElement(String tagName, String attrKey, String value){

        if (existDocument() == false) return false;

        // An id lookup ignores tagName and looks only at the id value.
        if(attrKey.equals("id")){
            Element element = document.getElementById(value);
            if(element == null)
                return false;
        }else{
            ArrayList<Element> elements = selectElements(tagName, attrKey, value);
            if (elements == null || elements.isEmpty())
                return false;
        }

        return true;
    }

    /**
     * HTML上にDocumentが存在するかチェックする
     * 
     * @return HTML上にDocumentが存在するならtrue, Documentが存在しないないならfalse
     */
    public boolean existDocument() {
        if (document != null) return true;

        return false;
    }

    /***
     * 要素の属性に対応するJavaScriptコードを生成する
     * <pre>
     * 要素の属性に対応するJavaScriptコードを戻す
     * </pre>
     * @param elementName 要素名
     * @param key 属性を特定する属性名
     * @param value 属性を特定する値
     * @return JavaScriptコード
     */
    public String getClickJavaScript(String elementName, String key, String value) {
        // The unescaped value is kept for matching against the parsed DOM, because the DOM holds
        // the original text, not the escaped form.
        String rawValue = value;
        elementName = EscapeChar(elementName);
        key = EscapeChar(key);
        value = EscapeChar(value);

        StringBuilder strBuilder = new StringBuilder();
        // For an id key no lookup is made; the script targets the id even if no such element was
        // parsed.
        if(key.equals("id")){
            strBuilder.append(context.getResources().getString(R.string.script_targetEl_getElementById, value));
        }else{
            // Returns null when nothing matches, so callers can tell that no script was built.
            Elements elements = selectElements(elementName, key, rawValue);
            if (elements == null || elements.isEmpty())
                return null;
            Element element = elements.first();
            // When the first match has an id, the script targets that id, since an id names a
            // single element.
            if(element.hasAttr("id")){
                strBuilder.append(context.getResources().getString(R.string.script_targetEl_getElementById, EscapeChar(element.attr("id"))));
            }else{
                strBuilder.append(context.getResources().getString(R.string.script_targetEl_getElementsByTagName, elementName, key, value));
            }
        }
        strBuilder.append(context.getResources().getString(R.string.script_targetEl_click, value));

        return  strBuilder.toString();
    }


    /**
     * Builds a click script for a button; mode 0 is input button or submit, 1 is input image, 2 is
     * img and 3 is a text link, and any other mode returns null.
     */
    public String getButtonClickJavaScript(ATTR_KEY_TYPE attrType, String value, int mode){

        Elements elements = null;
        switch (mode){
            // Modes 0 and 1 share the search; findSubmitButtons filters by input type from the
            // mode and falls back to button elements.
            case 0: // input type="button"/"submit"
            case 1: // input type="image"
                elements = findSubmitButtons(attrType.name(), value, mode);
                if (elements != null && !elements.isEmpty()){
                    return buildTargetElementScript(elements.first(), attrType);
                }
                break;
            case 2: // img
                elements = selectElements("IMG", attrType.name(), value);
                if (elements != null && !elements.isEmpty()){
                    return buildTargetElementScript(elements.first(), attrType);
                }
                break;
            case 3: // テキストリンク
                // A link found by ID is targeted through its element, while any other attribute
                // type matches the link by its inner text, with value passed unescaped.
                if (attrType == ATTR_KEY_TYPE.ID){
                    Element elm = existDocument() ? document.getElementById(value) : null;
                    if (elm == null) return null;

                    return buildTargetElementScript(elm, attrType);
                }else {
                    return buildInnerTextScript("a", value);
                }
        }

        return null;
    }

    /*
     * [brief] ボタン要素のJavaScript生成
     * [param] element 対象の要素
     * [param] attrType ボタン特定用属性種別
     * [return] 生成されたJavaScrpt文字列
     */
    public final String buildTargetElementScript(Element element, ATTR_KEY_TYPE attrType){

        StringBuilder strBuilder = new StringBuilder();

        String value = null;
        // An id, when present, wins over the attribute named by attrType.
        if (element.hasAttr("id")){
            value = EscapeChar(element.attr("id"));
            strBuilder.append(context.getResources().getString(R.string.script_targetEl_getElementById, value));

        }
        else if (element.hasAttr(attrType.name())){
            value = EscapeChar(element.attr(attrType.name()));
            // NAME uses the name-based template; the other types pass tag name, lower-cased
            // attribute name and value to the tag template.
            if(attrType == ATTR_KEY_TYPE.NAME) {
                strBuilder.append(context.getResources().getString(R.string.script_targetEl_getElementsByName, value));
            }
            else{
                strBuilder.append(context.getResources().getString(R.string.script_targetEl_getElementsByTagName, element.tagName(), attrType.name().toLowerCase(), value));
            }
        }

        // The click part is added only when a target part was built, so a half-built script is
        // never produced.
        if (value != null){
            strBuilder.append(context.getResources().getString(R.string.script_targetEl_click, value));
        }

        // Null when the element has neither an id nor the requested attribute.
        return strBuilder.length() == 0 ? null : strBuilder.toString();
    }

    /*
     * [brief] タグ内のテキストを用いる時のJavaScript生成
     * [param] tagName タグ名
     * [param] innerText タグ内のテキスト文字列
     * [return] 生成されたJavaScrpt文字列
     */
    public final String buildInnerTextScript(String tagName, String innerText){

        StringBuilder strBuilder = new StringBuilder();

        // The tag name and text go into the template as given; this method does not escape them.
        strBuilder.append(context.getResources().getString(R.string.script_targetEl_getElementsByTagName_with_innerText, tagName, innerText));
        strBuilder.append(context.getResources().getString(R.string.script_targetEl_click, "dummy"));

        return strBuilder.toString();
    }

    /***
     * 値設定処理のJavaScriptコードを生成する
     * <pre>
     * FormタグやinputタグのvalueにJavaScriptコードを設定する
     * </pre>
     * @param elementName 要素名
     * @param key 属性を特定する属性名
     * @param value 属性を特定する値
     * @param setVal 設定値
     * @return JavaScriptコード
     */
    public String getValueJavaScript(String elementName, String key, String value, String setVal) {
        // rawValue is used for the DOM lookup and the escaped value for the script, as in
        // getClickJavaScript.
        String rawValue = value;
        elementName = EscapeChar(elementName);
        key = EscapeChar(key);
        value = EscapeChar(value);
        setVal = EscapeChar(setVal);

        if(key.equals("id")){
            Element element = document.getElementById(rawValue);
            // Hidden inputs are skipped on the id path, so no value is set on them there.
            if(element == null || isHiddenInput(element)){
                return null;
            }else {
                return String.format(context.getResources().getString(R.string.script_getElementById_and_fireChangeEvent), value, setVal);
            }
        }else {
            // On the attribute path hidden inputs are not filtered, and the script targets the
            // element by tag, key and value.
            ArrayList<Element> elements = selectElements(elementName, key, rawValue);
            if (elements == null || elements.isEmpty())
                return null;

            return String.format(context.getResources().getString(R.string.script_getElementsByTagName_and_fireChangeEvent), elementName, key, value, setVal);
        }
    }

    /***
     * 属性値で要素を選択する
     * <pre>
     * 属性を特定する文言、属性に設定されている値から要素を特定する
     * </pre>
     * @param elementName 要素の名前
     * @param attrName 属性を特定する文言
     * @param attrValue 属性に設定されている値
     * @return 要素、Documentが存在しない場合はnull
     */
    public final Elements selectElements(String elementName, String attrName, String attrValue) {
        if (existDocument() == false) return null;

        Elements elements = new Elements();

        // The selector "tag[attr]" picks only elements that have the attribute; their values are
        // then compared one by one.
        Elements findElements = document.select(String.format("%s[%s]", elementName, attrName));
        if (findElements.size()>0) {
            for (Element element : findElements) {
                String value = element.attr(attrName).replace('\u00a0', ' ').trim();
                if(value.compareTo(attrValue.trim()) == 0){
                    elements.add(element);
                }
            }
        }

        // An empty Elements means no match; null only means no document.
        return elements;
    }

    public String getFormSubmitJavaScript(String formName, String inputName, String inputValue){
        // All three parts are escaped because each goes into the script template.
        formName = EscapeChar(formName);
        inputName = EscapeChar(inputName);
        inputValue = EscapeChar(inputValue);

        return String.format(context.getResources().getString(R.string.script_form_submit), formName, inputName, inputValue);
    }

    public final boolean isHiddenInput(Element element){
        // Only an input with type "hidden", compared ignoring case, counts; every other tag is not
        // hidden.
        if(element.tagName().equalsIgnoreCase("input")){
            return element.attr("type").equalsIgnoreCase("hidden");
        }else{
            return false;
        }
    }

    /**
     * サブミットとして扱うボタンをHTMLから検索する。
     *
     * INPUT要素が見つかった場合はモードに応じて絞り込む。
     * 0: <input type="button">, <input type="submit">
     * 1: <input type="image">
     * INPUT要素が見つからない場合は <button> (type="reset"以外) を返す。
     *
     * @param attrKey 要素属性のキー
     * @param value 要素属性の値
     * @param mode ボタンモード
     * @return 要素、Documentが存在しない場合はnull
     */
    public final Elements findSubmitButtons(String attrKey, String value, int mode) {

        ArrayList<Element> findElements = selectElements("INPUT", attrKey, value);
        // When any INPUT matches the attribute, only inputs are used, even if none has the wanted
        // type; that case returns an empty list instead of falling back to buttons.
        if (findElements != null && !findElements.isEmpty()){
            List<Element> elements = new ArrayList<>();
            for (Element element : findElements) {
                // Inputs without a type attribute are skipped, and the type check is
                // case-sensitive.
                if(!element.hasAttr("type")) continue;
                String type = element.attr("type");
                switch (mode){
                    case 0:
                        if (type.equals("button") || type.equals("submit"))
                            elements.add(element);
                        break;
                    case 1:
                        if(type.equals("image"))
                            elements.add(element);
                        break;
                }
            }
            // Any mode other than 0 or 1 adds nothing, so it yields an empty list here.
            return new Elements(elements);
        }else{
            Elements eles = selectElements("BUTTON", attrKey, value);
            if (eles != null && !eles.isEmpty()){
                // Reset buttons are dropped so that clicking the result never clears the form.
                return eles.not("[type=reset]");
            }

            return eles;
        }
    }


    /**
     * Constant names are used as attribute names through name() and are lower-cased for the tag
     * template.
     */
    public enum ATTR_KEY_TYPE {
        NAME,
        VALUE,
        SRC,
        ID,
        INNERTEXT;
    }
}
