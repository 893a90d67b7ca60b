#!/bin/sh
# Test certificates for the local MQTT broker (Debian mosquitto, stubs/mosquitto.conf), made with
# openssl into /tmp/qasidah-mqtt: a CA, the broker's certificate for 127.0.0.1, a client certificate
# with its key in the traditional "BEGIN RSA PRIVATE KEY" form, and a second, unrelated CA
# (other-ca.crt) that tests use as a wrong CA. Existing files are kept.
set -e
DIR=/tmp/qasidah-mqtt
[ -f "$DIR/client.key" ] && exit 0
mkdir -p "$DIR" && cd "$DIR"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=qasidah-test-ca -keyout ca.key -out ca.crt 2>/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=other-ca -keyout other-ca.key -out other-ca.crt 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj /CN=127.0.0.1 -keyout server.key -out server.csr 2>/dev/null
printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\n' > server.ext
openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 -extfile server.ext -out server.crt 2>/dev/null
openssl genrsa -traditional -out client.key.tmp 2048 2>/dev/null
openssl req -new -key client.key.tmp -subj /CN=qasidah-client -out client.csr
openssl x509 -req -in client.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 -out client.crt 2>/dev/null
mv client.key.tmp client.key
# mosquitto drops root privileges to its own user, which must still read these test files.
chmod 755 "$DIR" && chmod 644 "$DIR"/*
