#!/usr/bin/env bash
# Stand-in for the user's USB signing token: a SoftHSM2 token (a real PKCS#11 module, Debian
# package softhsm2) holding a client key and its certificate issued by a test CA. Also writes the
# key stores of the stand-in ANAF SPV / Forexebug server (AnafStub.java) and the trust store the
# agent's JVM is given.
#
#   bash stubs/make-token.sh DIR [--second]
#
# --second adds a second key and certificate, one that expires within 30 days.
# Writes into DIR: softhsm2.conf (export SOFTHSM2_CONF=DIR/softhsm2.conf), pkcs11.cfg (for
# ADF_AGENT_PKCS11_CONFIG), server.p12, truststore.p12 (password changeit), ca.pem.
# The token's PIN is 1234 (or $ADF_TOKEN_PIN).
set -euo pipefail
dir=${1:?usage: make-token.sh DIR [--second]}
second=${2:-}
pin=${ADF_TOKEN_PIN:-1234}
module=/usr/lib/softhsm/libsofthsm2.so
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
rm -rf "$dir/tokens" "$dir"/*.pem "$dir"/*.key "$dir"/*.der "$dir"/*.p12
mkdir -p "$dir/tokens"
cd "$dir"

printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > softhsm2.conf
export SOFTHSM2_CONF=$dir/softhsm2.conf
printf 'name = SoftHSM\nlibrary = %s\nslotListIndex = 0\n' "$module" > pkcs11.cfg
softhsm2-util --init-token --free --label "ADF Test Token" --pin "$pin" --so-pin 87654321 >/dev/null

openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 \
  -subj "/CN=ADF Test CA/O=ADF Test" 2>/dev/null

# issue NAME DAYS SUBJECT EXTENSIONS: a key and a certificate signed by the test CA
issue() {
  openssl req -newkey rsa:2048 -nodes -keyout "$1.key" -out "$1.csr" -subj "$3" 2>/dev/null
  openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca.key -CAcreateserial -days "$2" \
    -out "$1.pem" -extfile <(printf '%s\n' "$4") 2>/dev/null
  rm "$1.csr"
}

# store NAME ID: the private key (readable only after login) and the certificate (public)
store() {
  openssl x509 -in "$1.pem" -outform DER -out "$1.der"
  pkcs11-tool --module "$module" --token-label "ADF Test Token" --login --pin "$pin" \
    --write-object "$1.key" --type privkey --id "$2" --label "$1" >/dev/null
  pkcs11-tool --module "$module" --token-label "ADF Test Token" --login --pin "$pin" \
    --write-object "$1.der" --type cert --id "$2" --label "$1" >/dev/null
}

client_ext='basicConstraints=critical,CA:FALSE
keyUsage=critical,digitalSignature
extendedKeyUsage=clientAuth'
issue client 730 "/CN=Ion Popescu/O=Firma Test SRL/organizationIdentifier=VATRO-12345678" "$client_ext"
store client 01
if [ "$second" = "--second" ]; then
  issue client2 20 "/CN=Maria Ionescu/O=Alta Firma SRL/organizationIdentifier=VATRO-87654321" "$client_ext"
  store client2 02
fi

issue server 730 "/CN=localhost" 'basicConstraints=CA:FALSE
subjectAltName=DNS:localhost,IP:127.0.0.1
extendedKeyUsage=serverAuth'
openssl pkcs12 -export -in server.pem -inkey server.key -out server.p12 -passout pass:changeit
keytool -importcert -noprompt -alias adf-test-ca -file ca.pem -keystore truststore.p12 \
  -storetype PKCS12 -storepass changeit >/dev/null
echo "Token ready: export SOFTHSM2_CONF=$dir/softhsm2.conf ADF_AGENT_PKCS11_CONFIG=$dir/pkcs11.cfg"
