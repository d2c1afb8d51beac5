#!/usr/bin/env bash
# Builds the app and runs every test against a local Samba (smbd on 127.0.0.1:445), which it starts
# first and stops at the end. Run as root from the project's root: bash scripts/test.sh
set -u
S=$(mktemp -d /tmp/nas-samba.XXXXXX)
chmod 755 "$S"
mkdir -p "$S"/run "$S"/lock "$S"/state "$S"/cache "$S"/private "$S"/log "$S"/ncalrpc "$S"/share "$S"/private-share
chmod 777 "$S"/share "$S"/private-share
export SMB_TEST_ROOT="$S" SMB_TEST_USER=nasuser SMB_TEST_PASSWORD=nas-Secret-1
id "$SMB_TEST_USER" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$SMB_TEST_USER"
cat > "$S/smb.conf" <<CONF
[global]
 workgroup = WORKGROUP
 server role = standalone server
 interfaces = 127.0.0.1
 bind interfaces only = yes
 smb ports = 445
 disable netbios = yes
 server min protocol = NT1
 server max protocol = SMB3_11
 map to guest = Bad User
 guest account = nobody
 passdb backend = tdbsam:$S/private/passdb.tdb
 private dir = $S/private
 pid directory = $S/run
 lock directory = $S/lock
 state directory = $S/state
 cache directory = $S/cache
 ncalrpc dir = $S/ncalrpc
 log file = $S/log/log.%m
 load printers = no
 printing = bsd
 printcap name = /dev/null
 disable spoolss = yes
[share]
 path = $S/share
 read only = no
 guest ok = yes
 create mask = 0777
 directory mask = 0777
[private]
 path = $S/private-share
 read only = no
 valid users = $SMB_TEST_USER
CONF
printf '%s\n%s\n' "$SMB_TEST_PASSWORD" "$SMB_TEST_PASSWORD" | smbpasswd -c "$S/smb.conf" -a -s "$SMB_TEST_USER" >/dev/null
smbd -D -s "$S/smb.conf"
trap 'kill $(cat "$S"/run/*.pid 2>/dev/null) 2>/dev/null; rm -rf "$S"' EXIT
for _ in $(seq 100); do (echo >/dev/tcp/127.0.0.1/445) 2>/dev/null && break; sleep 0.1; done
mvn -B test "$@"
