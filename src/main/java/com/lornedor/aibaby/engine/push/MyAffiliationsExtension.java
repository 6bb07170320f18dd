/*
 * Serializes a pubsub affiliations element that names a node and carries each MyAffiliation's own
 * XML, so an owner request can set affiliations. With no affiliations it falls back to the parent
 * NodeExtension's XML.
 */
package com.lornedor.aibaby.engine.push;

import java.util.List;

import org.jivesoftware.smackx.pubsub.NodeExtension;
import org.jivesoftware.smackx.pubsub.PubSubElementType;

/**
 * The packet extension for Affiliations for publish subscribe.
 *
 */
public class MyAffiliationsExtension extends NodeExtension {

	protected List<MyAffiliation> affiliations = null;
	protected String node;

	public MyAffiliationsExtension() {
		super(PubSubElementType.AFFILIATIONS);
	}

	public MyAffiliationsExtension(List<MyAffiliation> subList, String nodeId) {
		super(PubSubElementType.AFFILIATIONS);
		affiliations = subList;
		node = nodeId;
	}

	@Override
	public String toXML() {
		// Null and empty lists behave the same, e.g. the no-argument constructor yields only the
		// parent element.
		if (affiliations == null || affiliations.size() == 0) {
			return super.toXML().toString();
		}
		StringBuilder builder = new StringBuilder();
		builder.append("<").append(getElementName());
		// The node id is appended as given inside single quotes; a null node prints as the text
		// null.
		builder.append(" ").append("node").append("='")
				.append(node).append("'");
		builder.append(">");

		for (MyAffiliation affiliation : affiliations) {
			builder.append(affiliation.toXML());
		}
		builder.append("</").append(getElementName()).append(">");
		return builder.toString();
	}
}
