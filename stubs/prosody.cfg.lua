-- XMPP for the app here: Debian's prosody, domain raltebex-pbx on 127.0.0.1:5222.
-- The servers script fills in @RUN@, the folder it runs from, and writes the accounts and rosters there.
run_as_root = true
daemonize = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
modules_enabled = { "roster"; "saslauth"; "presence"; "message"; "disco" }
modules_disabled = { "s2s" }
data_path = "@RUN@/xmpp"
pidfile = "@RUN@/prosody.pid"
log = { info = "@RUN@/prosody.log" }
VirtualHost "raltebex-pbx"
