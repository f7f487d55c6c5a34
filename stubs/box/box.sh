#!/bin/bash
# Stand-in for the storage box's servers: Samba, vsftpd, HTTP on 120 and its control protocol, all on 127.0.0.1.
# Usage: box.sh start [smb|ftp] | stop | hello      Scratch folder: ${BOX_DIR:-/tmp/mosaic-box}
# smb: SMB share Public (<scratch>/Public, holding sda1/) + FTP/HTTP/control; ftp: the same without SMB.
# FTP root and HTTP root: <scratch>/ftp (holding drive1/). User admin, password admin.
HERE=$(cd "$(dirname "$0")" && pwd)
BOX=${BOX_DIR:-/tmp/mosaic-box}

stop_box() {
    # Ends only processes whose pid this script recorded (and their children), and only while
    # their command line still names the scratch folder.
    local f p pids=""
    for f in "$BOX"/run/*.pid; do
        [ -f "$f" ] || continue
        p=$(cat "$f")
        rm -f "$f"
        grep -qF "$BOX" "/proc/$p/cmdline" 2>/dev/null || continue
        pids="$pids $p $(ps -o pid= --ppid "$p")"
    done
    [ -n "$pids" ] || return 0
    kill $pids 2>/dev/null
    for i in $(seq 50); do
        ps -p "$(echo $pids | tr " " ,)" >/dev/null || return 0
        sleep 0.1
    done
    kill -9 $pids 2>/dev/null
}

run() {
    local name=$1
    shift
    setsid "$@" </dev/null >>"$BOX/$name.log" 2>&1 &
    echo $! >"$BOX/run/$name.pid"
}

start_box() {
    local mode=${1:-smb} ports="21 120 8660" share=$BOX/ftp/drive1 smb=""
    stop_box
    mkdir -p "$BOX"/{run,smb/private,smb/lock,smb/state,smb/cache,Public/sda1,ftp/drive1,empty}
    chmod 755 "$BOX" "$BOX/ftp" "$BOX/empty"
    # vsftpd changes to the home folder before its local_root, so admin's home is the FTP root.
    id admin >/dev/null 2>&1 || useradd -M admin
    usermod -d "$BOX/ftp" -s /bin/sh admin >/dev/null 2>&1
    echo admin:admin | chpasswd
    chown -R admin "$BOX/ftp/drive1"

    cat >"$BOX/vsftpd.conf" <<EOF
listen=YES
listen_ipv6=NO
listen_address=127.0.0.1
listen_port=21
background=NO
anonymous_enable=NO
local_enable=YES
write_enable=YES
local_umask=022
local_root=$BOX/ftp
chroot_local_user=YES
pasv_enable=YES
pasv_address=127.0.0.1
pasv_min_port=40000
pasv_max_port=40100
pam_service_name=vsftpd
secure_chroot_dir=$BOX/empty
seccomp_sandbox=NO
isolate=NO
isolate_network=NO
utf8_filesystem=YES
xferlog_enable=YES
vsftpd_log_file=$BOX/vsftpd-transfers.log
EOF
    run vsftpd vsftpd "$BOX/vsftpd.conf"
    run http python3 -m http.server 120 --bind 127.0.0.1 --directory "$BOX/ftp"

    if [ "$mode" = smb ]; then
        share=$BOX/Public/sda1
        ports="445 $ports"
        smb="SMB share Public=$BOX/Public, "
        cat >"$BOX/smb.conf" <<EOF
[global]
server min protocol = NT1
ntlm auth = yes
interfaces = 127.0.0.1/8
bind interfaces only = yes
disable netbios = yes
smb ports = 445
load printers = no
disable spoolss = yes
private dir = $BOX/smb/private
lock directory = $BOX/smb/lock
state directory = $BOX/smb/state
cache directory = $BOX/smb/cache
pid directory = $BOX/run
passdb backend = tdbsam:$BOX/smb/private/passdb.tdb
log file = $BOX/smbd.log
[Public]
path = $BOX/Public
read only = no
force user = root
EOF
        (echo admin; echo admin) | smbpasswd -c "$BOX/smb.conf" -s -a admin >/dev/null
        setsid smbd -s "$BOX/smb.conf" -D --no-process-group
    fi
    run control python3 "$HERE/box_control.py" serve "$share" "$BOX/control.log"

    local port
    for port in $ports; do
        for i in $(seq 100); do
            ss -Hltn "sport = :$port" | grep -q . && continue 2
            sleep 0.1
        done
        echo "box: port $port did not open (logs in $BOX)" >&2
        exit 1
    done
    echo "box up ($mode) on 127.0.0.1, ports $ports, user admin/admin; ${smb}FTP/HTTP root=$BOX/ftp"
}

case "$1" in
    start) start_box "$2" ;;
    stop) stop_box ;;
    hello) python3 "$HERE/box_control.py" hello ;;
    *) echo "usage: box.sh start [smb|ftp] | stop | hello" >&2; exit 2 ;;
esac
