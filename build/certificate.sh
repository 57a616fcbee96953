#!/bin/bash
# Makes the stand-in web host's certificate, naming every host of stubs/hosts, and a trust store
# holding it, so that the app's https calls reach the web host (README, "Stand-ins").
set -e
target=$1; base=$(cd "$(dirname "$0")/.." && pwd)
hosts="$base/stubs/hosts"
[ "$target/webhost.jks" -nt "$hosts" ] && [ -f "$target/truststore.jks" ] && exit 0
mkdir -p "$target"; rm -f "$target/webhost.jks" "$target/truststore.jks" "$target/webhost.crt"
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) print "dns:" $i }' "$hosts" | sort -u | paste -sd, -)
keytool -genkeypair -alias webhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=webhost \
  -ext "SAN=$san" -keystore "$target/webhost.jks" -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias webhost -keystore "$target/webhost.jks" -storepass changeit -file "$target/webhost.crt"
keytool -importcert -alias webhost -file "$target/webhost.crt" -keystore "$target/truststore.jks" \
  -storepass changeit -noprompt
