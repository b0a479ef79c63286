-- Prosody, the push's XMPP server: serves putsh.example (the devices) and www.putsh.example (the
-- master) on 127.0.0.1, with in-band registration and plain login without TLS, as the push
-- library expects. Started by .ci/run; by hand: see README.
-- No offline store: only devices online with the master count, and stale messages are never replayed.
data_path = "/tmp/prosody-putsh"
log = { info = "/tmp/prosody-putsh/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "register"; "disco"; "ping" }
modules_disabled = { "s2s"; "tls"; "offline" }
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

VirtualHost "putsh.example"
VirtualHost "www.putsh.example"
