-- Prosody config for the GeoDuell stand-in servers (local development and tests only).
-- Started by stubs/start-servers.sh: prosody -F --config stubs/prosody/prosody.cfg.lua
-- Plain XMPP on 127.0.0.1:5222 for the virtual host gameserver.example: no TLS, PLAIN auth,
-- in-band registration, no s2s, no http. All runtime files live under /tmp/geoduell-servers.

run_as_root = true
admins = { }

data_path = "/tmp/geoduell-servers/prosody-data"
pidfile = "/tmp/geoduell-servers/prosody.pid"
-- No certificates are used; point the directory somewhere that exists (the start script creates it).
certificates = "/tmp/geoduell-servers/certs"
log = {
	info = "/tmp/geoduell-servers/prosody.log";
}

-- Client connections on loopback only; no server-to-server, no http.
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
legacy_ssl_ports = { }
s2s_ports = { }

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"register";
	"ping";
	"posix";
}
-- Auto-loaded modules we do not want: server-to-server and offline storage.
modules_disabled = {
	"s2s";
	"offline";
}

-- No TLS; plain-text passwords over the unencrypted stream are allowed.
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

-- In-band registration for everyone; loopback is exempt from registration throttling.
allow_registration = true
registration_allowlist = { "127.0.0.1", "::1" }

-- Map messages can carry photos and voice recordings (JSON-encoded byte arrays), and a SYNC
-- carries whole games, so allow big stanzas.
c2s_stanza_size_limit = 32 * 1024 * 1024

VirtualHost "gameserver.example"
