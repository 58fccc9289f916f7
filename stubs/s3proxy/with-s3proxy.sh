#!/usr/bin/env bash
# Runs a command (by default the tests: mvn -B test) while s3proxy, the S3 server's stand-in, serves
# the bucket destressify-qa on 127.0.0.1:18081 from a new empty folder; stops it after.
set -eu
root=$(cd "$(dirname "$0")/../.." && pwd)
work=$(mktemp -d)
mvn -q -B dependency:copy -Dartifact=org.gaul:s3proxy:4.1.0:jar:jar-with-dependencies -DoutputDirectory="$work"
mkdir -p "$work/data/destressify-qa"
sed "s|=DATA\$|=$work/data|" "$root/stubs/s3proxy/s3proxy.properties" > "$work/s3proxy.properties"
java -jar "$work/s3proxy-4.1.0-jar-with-dependencies.jar" --properties "$work/s3proxy.properties" > "$work/s3proxy.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; rm -rf "$work"' EXIT
for i in $(seq 1 60); do
    curl -s -o /dev/null http://127.0.0.1:18081/ && break
    sleep 0.5
done
[ $# -gt 0 ] || set -- mvn -B test
cd "$root"
"$@"
