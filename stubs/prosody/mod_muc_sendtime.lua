-- Adds <sendtime xmlns='urn:xmpp:sendtime' stamp='yyyy-MM-ddTHH:mm:ss.SSSZ'/> (UTC) to every
-- message a room broadcasts, before it goes to the history and the archive.
local now = require "util.time".now;

module:hook("muc-broadcast-message", function(event)
	local t = now();
	local stamp = os.date("!%Y-%m-%dT%H:%M:%S", math.floor(t))..string.format(".%03dZ", math.floor(t * 1000) % 1000);
	event.stanza:reset():tag("sendtime", { xmlns = "urn:xmpp:sendtime", stamp = stamp }):up();
end, 10);
