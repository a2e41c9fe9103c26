#!/usr/bin/env python3
"""Stand-in for an IPTV provider's panel: its player_api.php and its stream paths.

Serves the catalogue in catalogue.json (beside this file) on 127.0.0.1:PORT:
  /player_api.php?username=U&password=P[&action=...]   user_info, categories, streams, series
  /live/U/P/ID.ts, /movie/U/P/ID.EXT, /series/U/P/ID.EXT  real clips (made with ffmpeg when missing)
  /img/NAME.png                                          plain generated logos and posters
Usage: python3 stubs/provider.py [PORT]   (default 8088)
"""
import json, os, struct, subprocess, sys, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(HERE, "media")


def catalogue():
    with open(os.path.join(HERE, "catalogue.json"), encoding="utf-8") as f:
        return json.load(f)


def clip(ext):
    """A 20 s test picture with a tone, made once with ffmpeg."""
    path = os.path.join(MEDIA, "clip." + ("ts" if ext == "ts" else "mp4"))
    if not os.path.isfile(path):
        os.makedirs(MEDIA, exist_ok=True)
        fmt = ["-f", "mpegts"] if ext == "ts" else ["-movflags", "+faststart", "-f", "mp4"]
        subprocess.run(["ffmpeg", "-y", "-loglevel", "error",
                        "-f", "lavfi", "-i", "testsrc=size=640x360:rate=25:duration=20",
                        "-f", "lavfi", "-i", "sine=frequency=440:duration=20",
                        "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", *fmt, path + ".part"], check=True)
        os.replace(path + ".part", path)
    return path


def png(name):
    """A plain solid image whose colour follows its name."""
    h = zlib.crc32(name.encode())
    rgb = bytes([64 + (h & 0x7F), 64 + ((h >> 8) & 0x7F), 64 + ((h >> 16) & 0x7F)])
    w, ht = 200, 300
    raw = (b"\0" + rgb * w) * ht
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, ht, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, ctype="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def user(self, data, name, password):
        return next((u for u in data["users"] if u["username"] == name and u["password"] == password), None)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlparse(self.path)
        data = catalogue()
        base = "http://" + (self.headers.get("Host") or "127.0.0.1")
        if url.path == "/player_api.php":
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            return self.api(data, base, q)
        parts = url.path.strip("/").split("/")
        if parts[0] == "img" and len(parts) == 2:
            return self.send(200, png(parts[1]), "image/png")
        if parts[0] in ("live", "movie", "series") and len(parts) == 4:
            if not self.user(data, parts[1], parts[2]):
                return self.send(401, b"")
            return self.stream(clip(parts[3].rsplit(".", 1)[-1]))
        self.send(404, b"")

    def api(self, data, base, q):
        u = self.user(data, q.get("username", ""), q.get("password", ""))
        action = q.get("action")
        if not action:
            if not u:
                return self.reply({"user_info": {"auth": 0}})
            info = {k: v for k, v in u.items() if k != "password"}
            info["auth"] = 1
            return self.reply({"user_info": info, "server_info": {"timestamp_now": int(time.time())}})
        if not u:
            return self.send(401, b"")
        cat = q.get("category_id")
        def pick(items):
            return [i for i in items if not cat or i["category_id"] == cat]
        if action in ("get_live_categories", "get_vod_categories", "get_series_categories"):
            return self.reply(data[action[4:]])
        if action == "get_live_streams":
            return self.reply([dict(i, stream_icon=f"{base}/img/live{i['stream_id']}.png") for i in pick(data["live_streams"])])
        if action == "get_vod_streams":
            return self.reply([dict(i, stream_icon=f"{base}/img/movie{i['stream_id']}.png") for i in pick(data["vod_streams"])])
        if action == "get_series":
            return self.reply([{k: v for k, v in dict(i, cover=f"{base}/img/series{i['series_id']}.png").items()
                                if k != "episodes"} for i in pick(data["series"])])
        if action == "get_series_info":
            s = next((i for i in data["series"] if str(i["series_id"]) == q.get("series_id")), None)
            if not s:
                return self.reply([])
            return self.reply({"info": {"name": s["name"], "plot": s["plot"]}, "episodes": s["episodes"]})
        self.reply([])

    def reply(self, obj):
        self.send(200, json.dumps(obj).encode())

    def stream(self, path):
        size = os.path.getsize(path)
        start, end = 0, size - 1
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes="):
            a, _, b = rng[6:].split(",")[0].partition("-")
            start = int(a) if a else max(0, size - int(b))
            end = int(b) if a and b else size - 1
        self.send_response(206 if rng else 200)
        self.send_header("Content-Type", "video/mp2t" if path.endswith(".ts") else "video/mp4")
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1))
        if rng:
            self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
        self.end_headers()
        if self.command == "HEAD":
            return
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            try:
                while left > 0:
                    chunk = f.read(min(65536, left))
                    if not chunk:
                        break
                    self.wfile.write(chunk)
                    left -= len(chunk)
            except (BrokenPipeError, ConnectionResetError):
                pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8088
    print(f"provider stub on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
