/*
 * Stand-in for the XMPP server's data form (XEP-0004, jabber:x:data).
 */
package telnolor.form;

import java.util.ArrayList;
import java.util.List;

import telnolor.xml.Element;

public class Form {

	private final String type;
	private final String title;
	private final String instructions;
	private final List<Field> fields = new ArrayList<>();

	public Form(String type, String title, String instructions) {
		this.type = type;
		this.title = title;
		this.instructions = instructions;
	}

	/**
	 * Reads a jabber:x:data element.
	 */
	public Form(Element x) {
		this(x.getAttribute("type"), null, null);
		x.getChildren().stream().filter(c -> c.getName().equals("field")).map(Field::fromElement).forEach(fields::add);
	}

	public void addField(Field field) {
		fields.add(field);
	}

	public Field get(String var) {
		return fields.stream().filter(f -> var.equals(f.getVar())).findFirst().orElse(null);
	}

	/**
	 * The field's first value, or null when the field or its value is missing.
	 */
	public String getAsString(String var) {
		Field field = get(var);
		return field == null || field.getValues().length == 0 ? null : field.getValues()[0];
	}

	public Element getElement() {
		Element x = new Element("x").setAttribute("xmlns", "jabber:x:data").setAttribute("type", type);
		if (title != null) {
			x.addChild(new Element("title", title));
		}
		if (instructions != null) {
			x.addChild(new Element("instructions", instructions));
		}
		fields.forEach(f -> x.addChild(f.toElement()));
		return x;
	}
}
