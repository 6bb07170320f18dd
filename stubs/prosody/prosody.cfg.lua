-- Prosody 0.12 config for the app's XMPP server (loopback only). A template: XmppServer
-- writes it to target/prosody/ with @DATA@ (the data path) and @MODULES@ (this folder) filled in.
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
data_path = "@DATA@"
plugin_paths = { "@MODULES@" }
log = { info = "@DATA@/prosody.log" }
certificates = "@DATA@"

modules_enabled = { "roster", "saslauth", "disco", "ping", "offline_flex", "roster_admin" }
modules_disabled = { "s2s" }
-- no mod_tls: without a certificate it would still offer STARTTLS and the handshake fails
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "md5"
storage = "internal"
-- the backend's own account (only admins may create pubsub nodes)
admins = { "admin@localhost" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
	modules_enabled = { "muc_mam", "muc_sendtime" }
	muc_room_locking = false
	muc_room_default_persistent = true
	muc_room_default_history_length = 50
	max_history_messages = 50
	muc_log_by_default = true

Component "pubsub.localhost" "pubsub"
