# Stand-in for the storage box's TCP control protocol (no package speaks it); serves the app's requests on this machine.
# Usage: box_control.py serve <share folder> <log file>   |   box_control.py hello [name]
import os
import socket
import socketserver
import struct
import sys
import time

PORT = 8660  # Constant.DEFAULT_PORT
UDP_PORT = 8662  # Constant.UDP_PORT
HERE = os.path.dirname(os.path.abspath(__file__))

# What the set requests change; later queries show it.
state = {"ssid": "PocketBox", "password": "12345678", "ap": None, "ap_password": ""}


def load_aps():
    aps = []
    for line in open(os.path.join(HERE, "aps.txt")):
        if line.strip() and not line.startswith("#"):
            ssid, mac, channel, security, encry = line.split()
            aps.append([ssid, mac, int(channel), int(security), int(encry)])
    return aps


def frame(command_type, command_id, result, data=b""):
    # Header as MySocketHead parses it: type (2), id (2), 8 unused, total frame length (4), all
    # big-endian; then the result code (2) and the data.
    body = struct.pack(">H", result) + data
    return struct.pack(">HH8xI", command_type, command_id, 16 + len(body)) + body


def error(command_type, command_id, message):
    text = message.encode()
    return frame(command_type, command_id, 1, struct.pack(">H", len(text)) + text)


def field(data, at):
    # One length byte, then that many bytes; returns (text, next offset).
    n = data[at]
    return data[at + 1:at + 1 + n].decode(), at + 1 + n


def text(value):
    value = value.encode()
    return bytes([len(value)]) + value


def answer(command_type, command_id, body):
    reply = command_id | 0x8000
    if command_id == 0x0303:  # AP list: count, then each AP
        aps = load_aps()
        data = bytes([len(aps)])
        for ssid, mac, channel, security, encry in aps:
            connected = ssid == state["ap"]
            data += (text(ssid) + mac.encode() + bytes([channel, security, encry])
                     + text(state["ap_password"] if connected else "") + bytes([connected]))
        return frame(command_type, reply, 0, data)
    if command_id == 0x0305:  # SSID and password
        return frame(command_type, reply, 0, text(state["ssid"]) + text(state["password"]))
    if command_id == 0x0307:  # space in MB: total, free
        fs = os.statvfs(share)
        mb = lambda blocks: min(blocks * fs.f_frsize >> 20, 0xFFFFFFFF)
        return frame(command_type, reply, 0, struct.pack(">II", mb(fs.f_blocks), mb(fs.f_bavail)))
    if command_id == 0x0201:  # set Wi-Fi: SSID, password
        state["ssid"], at = field(body, 0)
        state["password"], at = field(body, at)
        return frame(command_type, reply, 0)
    if command_id == 0x0202:  # set AP: SSID, 17-byte MAC, security, encryption, password, channel
        ssid, at = field(body, 0)
        password, at = field(body, at + 19)
        state["ap"], state["ap_password"] = ssid, password
        return frame(command_type, reply, 0)
    return error(command_type, reply, "unknown command")


def log(message):
    with open(log_file, "a") as out:
        out.write(time.strftime("%H:%M:%S ") + message + "\n")


def read(connection, size):
    data = b""
    while len(data) < size:
        chunk = connection.recv(size - len(data))
        if not chunk:
            return None
        data += chunk
    return data


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        # The app sends one request per connection and closes it; this serves until the client closes.
        while True:
            head = read(self.request, 16)
            if head is None:
                return
            command_type, command_id, length = struct.unpack(">HH8xI", head)
            body = read(self.request, max(length - 16, 0))
            if body is None:
                return
            try:
                reply = answer(command_type, command_id, body)
            except Exception as e:
                reply = error(command_type, command_id | 0x8000, str(e))
            log("request 0x%04x:0x%04x, %d bytes -> reply %s" % (command_type, command_id, length, reply.hex()))
            # As over the box's Wi-Fi, a reply may come in more than one TCP segment: header, then the rest.
            self.request.sendall(reply[:16])
            time.sleep(0.05)
            self.request.sendall(reply[16:])


if __name__ == "__main__":
    if sys.argv[1] == "hello":
        # The app's UDP service only looks at the sender's address.
        name = sys.argv[2] if len(sys.argv) > 2 else state["ssid"]
        socket.socket(socket.AF_INET, socket.SOCK_DGRAM).sendto(name.encode(), ("127.0.0.1", UDP_PORT))
    else:
        share, log_file = sys.argv[2], sys.argv[3]
        socketserver.ThreadingTCPServer.allow_reuse_address = True
        socketserver.ThreadingTCPServer.daemon_threads = True
        server = socketserver.ThreadingTCPServer(("127.0.0.1", PORT), Handler)
        log("serving on 127.0.0.1:%d, share %s" % (PORT, share))
        server.serve_forever()
