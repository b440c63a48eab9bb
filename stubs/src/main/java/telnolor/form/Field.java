/*
 * Stand-in for the XMPP server's data form field (XEP-0004).
 */
package telnolor.form;

import telnolor.xml.Element;

public class Field {

	private final String type;
	private final String var;
	private final String label;
	private final String[] values;
	private final String[] optionLabels;
	private final String[] options;

	private Field(String type, String var, String label, String[] values, String[] optionLabels, String[] options) {
		this.type = type;
		this.var = var;
		this.label = label;
		this.values = values;
		this.optionLabels = optionLabels;
		this.options = options;
	}

	public static Field fieldListSingle(String var, String value, String label, String[] optionLabels, String[] options) {
		return new Field("list-single", var, label, new String[]{value}, optionLabels, options);
	}

	public static Field fieldTextSingle(String var, String value, String label) {
		return new Field("text-single", var, label, new String[]{value}, null, null);
	}

	public static Field fieldTextMulti(String var, String[] values, String label) {
		return new Field("text-multi", var, label, values, null, null);
	}

	/**
	 * A field as submitted: its type, label and options are left out.
	 */
	static Field fromElement(Element field) {
		return new Field(field.getAttribute("type"), field.getAttribute("var"), null,
						 field.getChildren().stream().filter(c -> c.getName().equals("value")).map(Element::getCData).toArray(String[]::new),
						 null, null);
	}

	public String getVar() {
		return var;
	}

	public String[] getValues() {
		return values;
	}

	Element toElement() {
		Element field = new Element("field").setAttribute("var", var);
		if (type != null) {
			field.setAttribute("type", type);
		}
		if (label != null) {
			field.setAttribute("label", label);
		}
		for (int i = 0; options != null && i < options.length; i++) {
			Element option = new Element("option").setAttribute("label", optionLabels[i]);
			option.addChild(new Element("value", options[i]));
			field.addChild(option);
		}
		for (String value : values) {
			field.addChild(new Element("value", value));
		}
		return field;
	}
}
