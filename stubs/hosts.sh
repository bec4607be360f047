#!/usr/bin/env bash
# Starts and stops the stand-in remote hosts that the tests talk to, all on 127.0.0.1:
#   - Linux host: a second OpenSSH server on port 2222 (never the system's port 22 or its config);
#   - AIX host:   the same sshd, user $AIX_USER whose PATH (also under sudo) starts with stubs/aix;
#   - Windows host: Samba on port 445 with a share named C$ (see HOSTS.md in the README);
#   - NFS server: nfs-ganesha with rpcbind, exporting $HOSTS_DIR/export as /export;
#   - transporter proxy: tinyproxy (HTTP CONNECT) on port 8888.
# Usage: stubs/hosts.sh start|stop. Everything it writes lives under $HOSTS_DIR; stop kills only the
# processes whose pid files it wrote there.
set -euo pipefail

HOSTS_DIR=${HOSTS_DIR:-/tmp/product-hosts}
HERE=$(cd "$(dirname "$0")" && pwd)
SSH_PORT=2222
PASSWORD='Deploy-Pass1'
SUDO_USER_NOPASS=deployer     # passwordless sudo
SUDO_USER_PASS=deploypw       # sudo asks for the password
AIX_USER=aixuser              # passwordless sudo, AIX command stand-ins first in PATH
SMB_USER=smbadmin

apt_install() {
    local missing=()
    for pkg in "$@"; do dpkg -s "$pkg" >/dev/null 2>&1 || missing+=("$pkg"); done
    [ ${#missing[@]} -eq 0 ] && return 0
    apt-get update -q -o DPkg::Lock::Timeout=600
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q -o DPkg::Lock::Timeout=600 "${missing[@]}"
}

add_user() { # name
    id "$1" >/dev/null 2>&1 || useradd -m -s /bin/bash "$1"
    echo "$1:$PASSWORD" | chpasswd
}

start_ssh() {
    local d=$HOSTS_DIR/ssh
    mkdir -p "$d" /run/sshd
    [ -f "$d/ssh_host_rsa_key" ] || ssh-keygen -q -t rsa -b 3072 -N '' -f "$d/ssh_host_rsa_key"
    add_user $SUDO_USER_NOPASS; add_user $SUDO_USER_PASS; add_user $AIX_USER
    echo "$SUDO_USER_NOPASS ALL=(ALL:ALL) NOPASSWD: ALL" > /etc/sudoers.d/product-hosts
    echo "$SUDO_USER_PASS ALL=(ALL:ALL) ALL" >> /etc/sudoers.d/product-hosts
    echo "$AIX_USER ALL=(ALL:ALL) NOPASSWD: ALL" >> /etc/sudoers.d/product-hosts
    # The AIX stand-ins are copied where every user can read them, whatever the checkout's permissions.
    rm -rf "$HOSTS_DIR/aix-bin"; cp -r "$HERE/aix" "$HOSTS_DIR/aix-bin"; chmod a+rx "$HOSTS_DIR"; chmod -R a+rX "$HOSTS_DIR/aix-bin"
    local aix_path="$HOSTS_DIR/aix-bin:/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"
    echo "Defaults:$AIX_USER secure_path=\"$aix_path\"" >> /etc/sudoers.d/product-hosts
    chmod 440 /etc/sudoers.d/product-hosts
    # Public-key login for the passwordless-sudo user, with a PEM RSA key.
    if [ ! -f "$HOSTS_DIR/id_rsa" ]; then
        ssh-keygen -q -t rsa -b 3072 -m PEM -N '' -f "$HOSTS_DIR/id_rsa"
    fi
    install -d -m 700 -o $SUDO_USER_NOPASS "/home/$SUDO_USER_NOPASS/.ssh"
    install -m 600 -o $SUDO_USER_NOPASS "$HOSTS_DIR/id_rsa.pub" "/home/$SUDO_USER_NOPASS/.ssh/authorized_keys"
    cat > "$d/sshd_config" <<CONF
Port $SSH_PORT
ListenAddress 127.0.0.1
HostKey $d/ssh_host_rsa_key
PidFile $d/sshd.pid
KexAlgorithms +diffie-hellman-group14-sha1
HostKeyAlgorithms +ssh-rsa
PubkeyAcceptedAlgorithms +ssh-rsa
PasswordAuthentication yes
KbdInteractiveAuthentication yes
UsePAM yes
Subsystem sftp internal-sftp
Match User $AIX_USER
    SetEnv PATH=$aix_path
CONF
    /usr/sbin/sshd -f "$d/sshd_config" -E "$d/sshd.log"
}

start_samba() {
    local d=$HOSTS_DIR/samba
    mkdir -p "$d"/{private,lock,state,cache,pid,ncalrpc,share}
    id $SMB_USER >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin $SMB_USER
    getent group smbadmins >/dev/null || groupadd smbadmins
    usermod -a -G smbadmins $SMB_USER
    chown $SMB_USER "$d/share"
    cat > "$d/smb.conf" <<CONF
[global]
    server role = standalone server
    security = user
    map to guest = Never
    passdb backend = tdbsam:$d/private/passdb.tdb
    private dir = $d/private
    lock directory = $d/lock
    state directory = $d/state
    cache directory = $d/cache
    pid directory = $d/pid
    ncalrpc dir = $d/ncalrpc
    log file = $d/log.%m
    interfaces = lo
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    server min protocol = SMB2_02
    server smb encrypt = desired
    load printers = no
    printing = bsd
    printcap name = /dev/null
    disable spoolss = no
[C\$]
    path = $d/share
    read only = no
    valid users = $SMB_USER
CONF
    printf '%s\n%s\n' "$PASSWORD" "$PASSWORD" | smbpasswd -c "$d/smb.conf" -s -a $SMB_USER >/dev/null
    net -s "$d/smb.conf" groupmap add sid=S-1-5-32-544 unixgroup=smbadmins type=builtin ntgroup=Administrators >/dev/null 2>&1 || true
    # In a session of its own: smbd signals its whole process group when it stops.
    setsid smbd -F --no-process-group -s "$d/smb.conf" </dev/null >"$d/smbd.out" 2>&1 &
    wait_port 445
}

start_nfs() {
    local d=$HOSTS_DIR/nfs arch
    mkdir -p "$d/recov" "$HOSTS_DIR/export"
    arch=$(dpkg-architecture -qDEB_HOST_MULTIARCH 2>/dev/null || gcc -print-multiarch)
    cat > "$d/ganesha.conf" <<CONF
NFS_CORE_PARAM { Protocols = 3, 4; NFS_Port = 2049; MNT_Port = 20048; Enable_UDP = true; mount_path_pseudo = true; Plugins_Dir = "/usr/lib/$arch/ganesha"; }
NFSv4 { Graceless = true; RecoveryBackend = fs; RecoveryRoot = "$d/recov"; }
EXPORT { Export_Id = 1; Path = "$HOSTS_DIR/export"; Pseudo = "/export"; Protocols = 3, 4; Transports = UDP, TCP; Access_Type = RW; SecType = sys; Squash = All_Squash; Anonymous_Uid = 0; Anonymous_Gid = 0; Attr_Expiration_Time = 0; FSAL { Name = VFS; } }
MDCACHE { Use_Getattr_Directory_Invalidation = true; Dir_Chunk = 0; }
CONF
    rpcbind -f </dev/null >"$d/rpcbind.out" 2>&1 &
    echo $! > "$d/rpcbind.pid"
    sleep 1
    ganesha.nfsd -F -f "$d/ganesha.conf" -L "$d/ganesha.log" -N NIV_EVENT -p "$d/ganesha.pid" </dev/null >/dev/null 2>&1 &
    for _ in $(seq 60); do rpcinfo -p localhost 2>/dev/null | grep -q '100005.*tcp' && return 0; sleep 1; done
    echo "nfs-ganesha did not come up" >&2; return 1
}

start_proxy() {
    local d=$HOSTS_DIR/proxy
    mkdir -p "$d"; chown nobody "$d" 2>/dev/null || true
    cat > "$d/tinyproxy.conf" <<CONF
Port 8888
Listen 127.0.0.1
Allow 127.0.0.1
ConnectPort $SSH_PORT
ConnectPort 445
PidFile "$d/tinyproxy.pid"
LogFile "$d/tinyproxy.log"
CONF
    tinyproxy -c "$d/tinyproxy.conf"
    wait_port 8888
}

wait_port() { # port
    for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null && return 0; sleep 0.5; done
    echo "nothing listens on 127.0.0.1:$1" >&2; return 1
}

stop_pidfile() { # file
    if [ -f "$1" ]; then kill "$(cat "$1")" 2>/dev/null || true; rm -f "$1"; fi
}

case "${1:-}" in
    start)
        apt_install openssh-server sudo samba nfs-ganesha nfs-ganesha-vfs rpcbind tinyproxy libyanfs-java
        mkdir -p "$HOSTS_DIR"
        start_ssh
        start_samba
        start_nfs
        start_proxy
        echo "hosts started under $HOSTS_DIR"
        ;;
    stop)
        stop_pidfile "$HOSTS_DIR/ssh/sshd.pid"
        stop_pidfile "$HOSTS_DIR/samba/pid/smbd.pid"
        stop_pidfile "$HOSTS_DIR/samba/pid/samba-dcerpcd.pid"
        stop_pidfile "$HOSTS_DIR/nfs/ganesha.pid"
        sleep 1
        stop_pidfile "$HOSTS_DIR/nfs/rpcbind.pid"
        stop_pidfile "$HOSTS_DIR/proxy/tinyproxy.pid"
        echo "hosts stopped"
        ;;
    *)
        echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
