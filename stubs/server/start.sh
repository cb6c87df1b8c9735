#!/bin/sh
# Local stand-in for the update server (https://apk.updates.example) and the display host
# (http://grid.example:8003/Execute/Display): a replacement for testing, not the real servers.
# It serves one folder of static files as both hosts with nginx, on 127.0.0.1 only.
#
#   start.sh <folder>   start (or restart) serving <folder>; prints the JVM settings on stdout
#   start.sh stop       stop it
#
# State (certificate, key, trust store, hosts file, nginx config, pid, logs): /tmp/axtools-server
set -eu
STATE=/tmp/axtools-server
PASS=changeit

stop() {
    [ -f "$STATE/nginx.pid" ] || return 0
    kill "$(cat "$STATE/nginx.pid")" 2>/dev/null || true
    i=0
    while [ -f "$STATE/nginx.pid" ] && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done
    rm -f "$STATE/nginx.pid"
}

[ $# -eq 1 ] || { echo "usage: $0 <folder> | stop" >&2; exit 2; }
if [ "$1" = stop ]; then stop; exit 0; fi
ROOT=$(cd "$1" && pwd)
mkdir -p "$STATE"

if ! command -v nginx >/dev/null || ! command -v openssl >/dev/null; then
    { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y nginx-light openssl; } >&2
fi

if [ ! -f "$STATE/trust.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=apk.updates.example \
        -addext subjectAltName=DNS:apk.updates.example \
        -keyout "$STATE/key.pem" -out "$STATE/cert.pem" 2>/dev/null
    keytool -importcert -noprompt -alias apk.updates.example -file "$STATE/cert.pem" \
        -keystore "$STATE/trust.p12" -storetype PKCS12 -storepass "$PASS" >/dev/null
fi

echo "127.0.0.1 apk.updates.example grid.example" > "$STATE/hosts"

cat > "$STATE/nginx.conf" <<CONF
user root;
pid $STATE/nginx.pid;
error_log $STATE/error.log;
events {}
http {
    include /etc/nginx/mime.types;
    default_type application/octet-stream;
    access_log $STATE/access.log;
    server {
        listen 127.0.0.1:443 ssl;
        server_name apk.updates.example;
        ssl_certificate $STATE/cert.pem;
        ssl_certificate_key $STATE/key.pem;
        root $ROOT;
        location / { try_files \$uri =404; }
    }
    server {
        listen 127.0.0.1:8003;
        server_name grid.example;
        root $ROOT;
        default_type text/html;
        location / { try_files \$uri =404; }
    }
}
CONF

stop
nginx -p "$STATE" -e "$STATE/error.log" -c "$STATE/nginx.conf"
echo "-Djdk.net.hosts.file=$STATE/hosts -Djavax.net.ssl.trustStore=$STATE/trust.p12 -Djavax.net.ssl.trustStorePassword=$PASS -Djavax.net.ssl.trustStoreType=PKCS12"
