#!/bin/bash
# Starts the local MQTT broker (Debian mosquitto with stubs/mosquitto.conf) in the background,
# after making the test certificates. Does nothing when a broker already listens on 18830.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
sh "$HERE/make-certs.sh"
up() { (echo > /dev/tcp/127.0.0.1/18830) 2>/dev/null; }
if ! up; then
	mosquitto -c "$HERE/mosquitto.conf" -d
	for i in $(seq 20); do up && break; sleep 0.5; done
	up
fi
