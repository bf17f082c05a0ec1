package lanvovia.tag.form;

/**
 * name 属性の定義。
 */
public class NameDefine {
}
