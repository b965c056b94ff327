#!/usr/bin/env python3
"""Stand-in ranking server for the game's online features (RankingClient), for local play and tests.

It is not the real service: it keeps ids, best scores and mobiles in memory (lost on exit) and serves the
share list (wap_m.txt) and its card images from data/ beside this file. Python 3 standard library only.

    python3 stubs/ranking/server.py [port]        (default 8090; listens on 127.0.0.1 only)

The game reaches it through the JAD property Ranking-Gateway: HOST:PORT (e.g. 127.0.0.1:8090). Requests come
as to a WAP gateway, with the real host in an X-Online-Host header, which is accepted and ignored. Paths:

    GET  /wap/ranking/heavyweapon/getid.jsp          -> a new user id (plain text)
    POST /wap/ranking/heavyweapon/updateranking.jsp  id=ID&score=N: keeps each id's best score; answers the top
         ten as "score|mobile:" ten times (mobile "null" when none is known; missing places "0|null:"), then the
         caller's rank (0 when the request names no id). A GET without a body only gets the answer.
    POST /wap/ranking/heavyweapon/changemobile.jsp   id=ID&mobile=M: stores the id's mobile
    GET  /wap/ranking/heavyweapon/NAME               -> data/NAME (wap_m.txt, the .png files it names)

data/wap_m.txt is the share list: 17 entries split by "&&", in the order GameCanvas.loadRecords() reads the "flack"
store: the download address put in shared SMS; the four titles; then for each of four cards its image (a .png in
data/, or null), its text ('|' breaks lines) and its link (or null).
"""
import os
import re
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PREFIX = "/wap/ranking/heavyweapon/"
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
TYPES = {".txt": "text/plain; charset=utf-8", ".png": "image/png"}

lock = threading.Lock()
next_id = int(time.time())  # ids from the clock, so ids stored by phones stay unique across restarts
best = {}                    # id -> (score, order reached): equal scores rank by who reached them first
mobiles = {}                 # id -> mobile
order = 0


def ranking_reply(uid, score):
    """Records the score (if any) and returns the reply text RankingClient.updateRanking parses."""
    global order
    with lock:
        if uid and score is not None and (uid not in best or score > best[uid][0]):
            order += 1
            best[uid] = (score, order)
        ranked = sorted(best, key=lambda i: (-best[i][0], best[i][1]))
        out = []
        for i in ranked[:10]:
            mob = mobiles.get(i, "")
            # the client shows the last four characters and cannot parse '|' or ':' in them
            if len(mob) < 4 or "|" in mob or ":" in mob:
                mob = "null"
            out.append("%d|%s:" % (best[i][0], mob))
        out += ["0|null:"] * (10 - len(out))
        rank = ranked.index(uid) + 1 if uid in best else 0
    return "".join(out) + str(rank)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="text/plain; charset=utf-8"):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def form(self):
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n).decode("utf-8", "replace") if n > 0 else ""
        return {k: v[0].strip() for k, v in parse_qs(body, keep_blank_values=True).items()}

    def handle_any(self):
        global next_id
        path = urlsplit(self.path).path
        if not path.startswith(PREFIX):
            return self.reply(404, "not found")
        name = path[len(PREFIX):]
        form = self.form() if self.command == "POST" else {}
        if name == "getid.jsp":
            with lock:
                next_id += 1
                uid = str(next_id)
            return self.reply(200, uid)
        if name == "updateranking.jsp":
            score = form.get("score")
            if score is not None and not re.fullmatch(r"-?\d+", score):
                return self.reply(400, "bad score")
            return self.reply(200, ranking_reply(form.get("id"), None if score is None else int(score)))
        if name == "changemobile.jsp":
            if not form.get("id") or "mobile" not in form:
                return self.reply(400, "id and mobile wanted")
            with lock:
                mobiles[form["id"]] = form["mobile"]
            return self.reply(200, "OK")
        file = os.path.join(DATA, name)
        if self.command != "POST" and re.fullmatch(r"\w[\w.-]*", name) and os.path.isfile(file):
            with open(file, "rb") as f:
                return self.reply(200, f.read(), TYPES.get(os.path.splitext(name)[1], "application/octet-stream"))
        return self.reply(404, "not found")

    do_GET = do_POST = handle_any


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("ranking stand-in on port %d, data from %s" % (port, DATA), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
