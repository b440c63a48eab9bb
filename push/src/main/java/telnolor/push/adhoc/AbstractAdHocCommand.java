package telnolor.push.adhoc;

import telnolor.component.adhoc.AdHocCommand;
import telnolor.component.adhoc.AdHocCommandException;
import telnolor.component.adhoc.AdHocResponse;
import telnolor.component.adhoc.AdhHocRequest;
import telnolor.form.Form;
import telnolor.xml.Element;

/**
 * An ad-hoc command driven by a data form: without a submitted form it answers with the form to
 * fill, with one it handles the submission. The returned form goes into the response.
 */
public abstract class AbstractAdHocCommand
		implements AdHocCommand {

	@Override
	public void execute(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException {
		Element x = request.getCommand().getChild("x");
		Form form;
		if (x != null && "jabber:x:data".equals(x.getAttribute("xmlns")) && "submit".equals(x.getAttribute("type"))) {
			form = submitForm(request, response, new Form(x));
		} else {
			form = prepareForm(request, response);
		}
		if (form != null) {
			response.addElement(form.getElement());
		}
	}

	protected abstract Form prepareForm(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException;

	protected abstract Form submitForm(AdhHocRequest request, AdHocResponse response, Form data) throws AdHocCommandException;
}
