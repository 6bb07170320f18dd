-- Roster entries set by the backend replacement (its admin account): an IQ set to the host with
-- <item xmlns='urn:aibaby:roster' user='<name>' jid='<contact bare jid>' name='<shown name>' group='<group>'/>
-- puts the contact into the user's roster (subscription both, in that group) and pushes it to
-- the user's online resources.
local rm = require "core.rostermanager";
local st = require "util.stanza";

module:hook("iq-set/host/urn:aibaby:roster:item", function(event)
	local origin, stanza = event.origin, event.stanza;
	local item = stanza.tags[1].attr;
	local roster = rm.load_roster(item.user, module.host);
	roster[item.jid] = { subscription = "both", name = item.name, groups = { [item.group] = true } };
	if rm.save_roster(item.user, module.host, roster, item.jid) then
		rm.roster_push(item.user, module.host, item.jid);
		origin.send(st.reply(stanza));
	else
		origin.send(st.error_reply(stanza, "wait", "internal-server-error"));
	end
	return true;
end);
