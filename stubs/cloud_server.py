#!/usr/bin/env python3
"""Stand-in for the vendor's cloud REST API (the service ACSClient talks to) and its push
coordinator, which cannot be had here. Python 3 standard library only; state lives in memory,
seeded from cloud_seed.json beside this file plus what clients send.

Serves under /v1/ (JSON replies {"meta": {...}, "response": {...}}):
  users/login.json        checks the app key, login and password; sets the session cookie
  users/update.json       (session) changes the signed-in user's password
  objects/<class>/create|update|query|delete.json   custom objects; writes need the session
  files/query.json        audio files (name, bitrate, processed, url); the urls serve stubs/audio
  push_notification/update_token.json   records a device token change for the app key
  push_notification/query.json          the app key's recorded device tokens ("devices")
  push_notification/host.json           the broker host record (coordinator): its fields in response
POST /reset puts the state back to the seed.
"""
import argparse, base64, http.cookies, json, math, os, secrets, threading, time, urllib.parse
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
AUDIO = os.path.join(HERE, 'audio')
LOCK = threading.Lock()
state = {}


def reset():
    with open(os.path.join(HERE, 'cloud_seed.json'), encoding='utf-8') as f:
        seed = json.load(f)
    state.clear()
    state.update(seed, sessions={}, tokens={})


def now():
    return time.strftime('%Y-%m-%dT%H:%M:%S+0000', time.gmtime())


def as_date(v):
    try:
        return datetime.strptime(v, '%Y-%m-%dT%H:%M:%S%z')
    except (TypeError, ValueError):
        return v


def same(a, b):
    return type(a) is type(b) and a == b or (type(a) in (int, float) and type(b) in (int, float) and a == b)


def matches(obj, where):
    for k, cond in where.items():
        v = obj.get(k)
        if isinstance(cond, dict):
            for op, arg in cond.items():
                if op != '$gt':
                    raise ValueError('unsupported operator ' + op)
                a, b = as_date(v), as_date(arg)
                if v is None or type(a) is not type(b) or not a > b:
                    return False
        elif not same(v, cond):
            return False
    return True


def page(items, p):
    per = int(p.get('per_page', 10))
    num = int(p.get('page', 1))
    total = len(items)
    pages = {'page': num, 'per_page': per, 'total_results': total, 'total_pages': math.ceil(total / per)}
    return items[(num - 1) * per:num * per], pages


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, method, response=None, message=None, pagination=None, cookie=None):
        meta = {'status': 'ok' if code == 200 else 'fail', 'code': code, 'method_name': method}
        if message:
            meta['message'] = message
        if pagination:
            meta['pagination'] = pagination
        body = json.dumps({'meta': meta, 'response': response or {}}).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        if cookie:
            self.send_header('Set-Cookie', '_session_id=%s; Path=/' % cookie)
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self):
        url = urllib.parse.urlsplit(self.path)
        p = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        n = int(self.headers.get('Content-Length') or 0)
        if n:
            p.update(urllib.parse.parse_qsl(self.rfile.read(n).decode(), keep_blank_values=True))
        path = url.path
        if path == '/reset' and self.command == 'POST':
            with LOCK:
                reset()
            return self.reply(200, 'reset')
        if path.startswith('/files/') and self.command == 'GET':
            return self.send_file(urllib.parse.unquote(path[len('/files/'):]))
        if not path.startswith('/v1/'):
            return self.reply(404, None, message='not found')
        if p.get('key') not in state['apps']:
            return self.reply(401, None, message='Invalid application key')
        jar = http.cookies.SimpleCookie(self.headers.get('Cookie', ''))
        user = state['sessions'].get(jar['_session_id'].value) if '_session_id' in jar else None
        parts = path[len('/v1/'):].split('/')
        try:
            with LOCK:
                self.route(parts, p, user)
        except (ValueError, KeyError) as e:
            self.reply(400, None, message='invalid request: %s' % e)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def route(self, parts, p, user):
        if parts == ['users', 'login.json']:
            for u in state['users']:
                if u['login'] == p.get('login') and u['password'] == p.get('password'):
                    sid = secrets.token_hex(16)
                    state['sessions'][sid] = u
                    return self.reply(200, 'loginUser', {'users': [{'id': u['id'], 'username': u['login']}]}, cookie=sid)
            return self.reply(401, 'loginUser', message='Invalid login or password')
        if parts[0] == 'push_notification':
            return self.push(parts[1], p)
        if parts == ['files', 'query.json']:
            found = [f for f in state['files'] if matches(f, json.loads(p.get('where', '{}')))]
            items, pages = page(found, p)
            host = 'http://' + self.headers.get('Host', '127.0.0.1')
            files = [{'id': f['id'], 'name': f['name'], 'bitrate': f['bitrate'], 'processed': f['processed'],
                      'url': host + '/files/' + urllib.parse.quote(f['file'])} for f in items]
            return self.reply(200, 'queryFiles', {'files': files}, pagination=pages)
        if parts[0] == 'objects' and len(parts) == 3 and (user or parts[2] == 'query.json'):
            return self.objects(parts[1], parts[2], p)
        if user is None:
            return self.reply(401, None, message='You need to sign in or sign up before continuing.')
        if parts == ['users', 'update.json']:
            if p.get('password') != p.get('password_confirmation'):
                return self.reply(400, 'updateUser', message='Password doesn\'t match confirmation')
            user['password'] = p['password']
            return self.reply(200, 'updateUser', {'users': [{'id': user['id'], 'username': user['login']}]})
        self.reply(404, None, message='not found')

    def objects(self, cls, action, p):
        objs = state['objects'].setdefault(cls, [])
        if action == 'query.json':
            items, pages = page([o for o in objs if matches(o, json.loads(p.get('where', '{}')))], p)
            return self.reply(200, 'queryObject', {cls: items}, pagination=pages)
        if action == 'create.json':
            obj = dict(json.loads(p.get('fields', '{}')), id=secrets.token_hex(12), created_at=now(), updated_at=now())
            objs.append(obj)
            return self.reply(200, 'createObject', {cls: [obj]})
        method = {'update.json': 'updateObject', 'delete.json': 'deleteObject'}[action]
        obj = next((o for o in objs if o['id'] == p.get('id')), None)
        if obj is None:
            return self.reply(400, method, message='invalid object id')
        if action == 'delete.json':
            objs.remove(obj)
            return self.reply(200, method)
        obj.update(json.loads(p.get('fields', '{}')), id=obj['id'], updated_at=now())
        self.reply(200, method, {cls: [obj]})

    def push(self, action, p):
        devices = state['tokens'].setdefault(p['key'], [])
        if action == 'update_token.json':
            old = next((d for d in devices if d['device_token'] == p['old_device_token']), None)
            if old is None:
                old = {'type': p.get('type')}
                devices.append(old)
            old['device_token'] = p['new_device_token']
            return self.reply(200, 'updateToken')
        if action == 'query.json':
            return self.reply(200, 'queryDevices', {'devices': devices})
        if action == 'host.json':
            return self.reply(200, 'getHost', self.server.host_record())
        self.reply(404, None, message='not found')

    def send_file(self, name):
        path = os.path.realpath(os.path.join(AUDIO, name))
        if not path.startswith(AUDIO + os.sep) or not os.path.isfile(path):
            return self.reply(404, None, message='not found')
        with open(path, 'rb') as f:
            data = f.read()
        self.send_response(200)
        self.send_header('Content-Type', 'audio/ogg')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    env = os.environ.get
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument('--bind', default=env('CLOUD_BIND', '127.0.0.1'))
    ap.add_argument('--port', type=int, default=int(env('CLOUD_PORT', '18089')))
    ap.add_argument('--mqtt-host', default=env('CLOUD_MQTT_HOST', '127.0.0.1'), help='host.json: host')
    ap.add_argument('--mqtt-port', type=int, default=int(env('CLOUD_MQTT_PORT', '18830')), help='host.json: port')
    ap.add_argument('--mqtt-secure-port', type=int, default=int(env('CLOUD_MQTT_SECURE_PORT', '18831')),
                    help='host.json: secure_port')
    ap.add_argument('--use-ssl', action='store_true', default=env('CLOUD_USE_SSL') == '1',
                    help='host.json: use_ssl true (env CLOUD_USE_SSL=1)')
    ap.add_argument('--ca-cert', default=env('CLOUD_CA_CERT'), help='PEM file; base64 in ca_cert_public (env CLOUD_CA_CERT)')
    ap.add_argument('--client-cert', default=env('CLOUD_CLIENT_CERT'),
                    help='PEM file; base64 in client_cert_public (env CLOUD_CLIENT_CERT)')
    ap.add_argument('--client-key', default=env('CLOUD_CLIENT_KEY'),
                    help='PEM file; base64 in client_cert_key (env CLOUD_CLIENT_KEY)')
    args = ap.parse_args()

    def pem(path):
        if not path:
            return ''
        with open(path, 'rb') as f:
            return base64.b64encode(f.read()).decode()

    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    server.host_record = lambda: {
        'host': args.mqtt_host, 'alias': 'local', 'port': args.mqtt_port, 'secure_port': args.mqtt_secure_port,
        'use_ssl': args.use_ssl, 'ca_cert_public': pem(args.ca_cert),
        'client_cert_public': pem(args.client_cert), 'client_cert_key': pem(args.client_key)}
    reset()
    server.serve_forever()


if __name__ == '__main__':
    main()
