#!/usr/bin/env bash
# Runs example/NotifyExample.java against a real SMTP server, GreenMail's standalone jar (SMTP on
# 127.0.0.1:25, POP3 on 127.0.0.1:1110, authentication off), and the GSM modem stand-in on one end
# of a socat pty pair; then MailNotifyProvider's main with 127.0.0.1 as its host. Shows each mail
# fetched back over POP3 and each SMS as the stand-in decoded it. Needs root, socat and curl.
set -u
cd "$(dirname "$0")/.."
work=$(mktemp -d)
pids=()
cleanup() {
	for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null; done
	wait
	rm -rf "$work"
}
trap cleanup EXIT

mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile="$work/cp" || exit 1
mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory="$work" || exit 1
cp="target/classes:$(cat "$work/cp")"
javac -encoding UTF-8 -cp "$cp" -d "$work" example/NotifyExample.java || exit 1

java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=25 \
	-Dgreenmail.pop3.hostname=127.0.0.1 -Dgreenmail.pop3.port=1110 \
	-Dgreenmail.auth.disabled -Dgreenmail.api.hostname=127.0.0.1 \
	-jar "$work/greenmail-standalone-1.6.15.jar" >"$work/greenmail.log" 2>&1 &
pids+=($!)
socat pty,raw,echo=0,link="$work/A" pty,raw,echo=0,link="$work/B" &
pids+=($!)
for _ in $(seq 100); do
	[ -e "$work/B" ] && (exec 3<>/dev/tcp/127.0.0.1/25) 2>/dev/null && break
	sleep 0.2
done
java -cp "$cp" modem.ModemStandIn "$work/B" >"$work/modem.log" &
pids+=($!)

java -cp "$cp:$work" NotifyExample 127.0.0.1 25 "$work/A" 9600 2>"$work/example.log"
java -cp "$cp" cn.com.eldatro.notification.MailNotifyProvider 127.0.0.1 2>"$work/provider.log"

missing=0
for to in zhang@mail.example li@mail.example testuser@mail.example notifyuser@mail.example; do
	mail=$(curl -s --user "$to:x" "pop3://127.0.0.1:1110/1")
	if [ -n "$mail" ]; then
		printf '\n== mail for %s, as the server received it\n%s\n' "$to" "$mail"
	else
		echo "== no mail arrived for $to"; missing=1
	fi
done
echo
for mobile in 13800000001 13800000002; do
	grep -A1 "SMS to $mobile" "$work/modem.log" || { echo "== no SMS arrived for $mobile"; missing=1; }
done
[ "$missing" = 0 ] && echo "== all mail and SMS arrived" || echo "== something did not arrive"
exit "$missing"
