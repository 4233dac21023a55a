/*
 * Serializes a Smack XMPP extension that carries one name as an attribute of an empty avatar
 * element in its own namespace. Smack reads the namespace and element name and calls toXML to
 * write it.
 */
package de.elvavel.geoduell.communication;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class AvatarExtension implements ExtensionElement
{
	public static final String ELEMENT = "avatar";

	public static final String NAMESPACE = "de.elvavel.geoduell.avatar";

	private String name;

	public AvatarExtension(String name)
	{
		this.name = name;
	}

	@Override
	public String getNamespace()
	{
		return NAMESPACE;
	}

	@Override
	public String getElementName()
	{
		return ELEMENT;
	}

	@Override
	public CharSequence toXML()
	{
		XmlStringBuilder buf = new XmlStringBuilder();

		buf.halfOpenElement(ELEMENT);
		buf.xmlnsAttribute(NAMESPACE);
		// A null name is written as an empty attribute, so the element still serializes.
		buf.attribute("name", name != null ? name : "");
		buf.rightAngleBracket();
		buf.closeElement(ELEMENT);

		return buf;
	}

	public String getName()
	{
		return name;
	}
}
