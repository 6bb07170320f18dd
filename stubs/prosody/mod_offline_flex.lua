-- XEP-0013 flexible offline message retrieval over mod_offline's "offline" archive store:
-- count (disco#info on the node), headers (disco#items), fetch and purge of the user's own
-- messages. A session that used it gets no offline flood when it sends presence.
local st = require "util.stanza";

local xmlns = "http://jabber.org/protocol/offline";
local offline = module:open_store("offline", "archive");

module:add_feature(xmlns);

-- The user's stored messages, oldest first. mod_offline keeps whole seconds, so messages of
-- the same second get .000, .001, ... as the node stamp (yyyy-MM-dd'T'HH:mm:ss.SSS'Z').
local function messages(username)
	local list, last, n = {}, nil, 0;
	local data = offline:find(username);
	if data then
		for _, stanza, when in data do
			if when == last then n = n + 1; else last, n = when, 0; end
			list[#list+1] = { stanza = stanza,
				stamp = os.date("!%Y-%m-%dT%H:%M:%S", when)..string.format(".%03dZ", n) };
		end
	end
	return list;
end

module:hook("account-disco-info-node", function(event)
	if event.node ~= xmlns then return; end
	local origin = event.origin;
	origin.flexible_offline = true;
	event.reply:tag("identity", { category = "automation", type = "message-list" }):up()
		:tag("feature", { var = xmlns }):up()
		:tag("x", { xmlns = "jabber:x:data", type = "result" })
			:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", xmlns):up()
			:tag("field", { var = "number_of_messages" }):text_tag("value", tostring(#messages(origin.username))):up()
		:up();
	event.exists = true;
end);

module:hook("account-disco-items-node", function(event)
	if event.node ~= xmlns then return; end
	local origin = event.origin;
	origin.flexible_offline = true;
	for _, m in ipairs(messages(origin.username)) do
		event.reply:tag("item", { jid = origin.username.."@"..origin.host, node = m.stamp, name = m.stanza.attr.from }):up();
	end
	event.exists = true;
end);

-- fetch sends every message with <offline><item node=stamp/></offline> before the result;
-- purge deletes them all (Smack sends purge as type get, so both types are served).
module:hook("iq/self/"..xmlns..":offline", function(event)
	local origin, stanza = event.origin, event.stanza;
	origin.flexible_offline = true;
	if stanza.tags[1]:get_child("fetch") then
		for _, m in ipairs(messages(origin.username)) do
			origin.send(m.stanza:reset():tag("offline", { xmlns = xmlns }):tag("item", { node = m.stamp }):up():up());
		end
	end
	if stanza.tags[1]:get_child("purge") then
		offline:delete(origin.username);
	end
	origin.send(st.reply(stanza));
	return true;
end);

module:hook("message/offline/broadcast", function(event)
	if event.origin.flexible_offline then return true; end
end, 1);
