#!/usr/bin/env bash
# bash run.sh test   installs what is missing, starts the MQTT broker and the cloud stand-in, runs all tests
# bash run.sh start  starts the app (MainActivity under Robolectric), prints its first screen, writes target/screen.png
set -eu
cd "$(dirname "$0")"
packages="aapt android-framework-res unzip gcc fonts-dejavu-core libopusfile-dev opus-tools mosquitto openssl maven"
missing=$(for p in $packages; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi
case "${1:-test}" in
start)
	mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false ;;
test)
	bash stubs/start-mosquitto.sh
	up() { (echo > /dev/tcp/127.0.0.1/18089) 2>/dev/null; }
	if ! up; then
		certs=/tmp/qasidah-mqtt
		python3 stubs/cloud_server.py --use-ssl --ca-cert $certs/ca.crt --client-cert $certs/client.crt \
			--client-key $certs/client.key > /tmp/cloud_server.log 2>&1 &
		for i in $(seq 20); do up && break; sleep 0.5; done
	fi
	mvn -B test ;;
esac
