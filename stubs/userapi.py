#!/usr/bin/env python3
"""Stand-in for the phone system's user API (the product's own server, which can't be had here).

It serves http://<address>/dws/userapi/... on 127.0.0.1:80 from the state in data.json: users,
directory, bookmarks, say-its, calls, agenda and voicemail/fax messages. Every API request must carry
a user's Basic credentials (401 otherwise); every answer is computed from the state and the request,
and writes (bookmarks, say-its, calls, reading and deleting messages) change that state. Seed dates
are days and times relative to the day it starts; a directory entry's missing fields are empty. Pictures and message files are served without
credentials, as the app fetches them.

  python3 userapi.py [--port N]       serve
  python3 userapi.py --xmpp DIR       write prosody's accounts and rosters for the same users into DIR
"""
import base64, json, os, sys, threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
DOMAIN = 'raltebex-pbx'
FMT = '%Y-%m-%d %H:%M:%S'
FIELDS = ('Birthday', 'Email', 'OfficeNumber', 'MobileNumber', 'HomeNumber', 'Company', 'Department', 'JobTitle',
          'Country', 'StateRegion', 'City', 'Address', 'ZIPCode')
lock = threading.Lock()


def load():
    data = json.load(open(os.path.join(HERE, 'data.json'), encoding='utf-8'))
    today = datetime.now().replace(hour=0, minute=0, second=0, microsecond=0)

    def at(item):
        t = datetime.strptime(item['time'], '%H:%M:%S' if item['time'].count(':') == 2 else '%H:%M')
        return today + timedelta(days=item['day'], hours=t.hour, minutes=t.minute, seconds=t.second)

    for n, c in enumerate(data['calls'], 1):
        c['DenwaCallId'], c['ConnectTime'] = str(n), at(c).strftime(FMT)
    for a in data['agenda']:
        a['BeginTime'] = int(at(a).timestamp())
    for m in data['messages']:
        m['date'] = at(m).strftime(FMT)
        m['size'] = '%d KB' % max(1, os.path.getsize(os.path.join(HERE, 'files', m['file'])) // 1024)
    now = datetime.now(timezone.utc).replace(tzinfo=None)
    for s in data['sayits']:
        s['created_at'] = (now - timedelta(seconds=s['ago'])).strftime(FMT)
    for d in data['directory']:
        for k in FIELDS:
            d.setdefault(k, '')
        d['CompleteName'] = d['Names'] + ' ' + d['LastNames']
        d['url'] = '/dws/userapi/directory/%d' % d['ContactId']
    return data


state = load()


def user(name):
    return next((u for u in state['users'] if u['WebUserName'] == name), None)


def entry(contact_id):
    return next((d for d in state['directory'] if d['ContactId'] == contact_id), None)


def directory_info(d):
    return {k: v for k, v in d.items() if k != 'Owner'}


def listing(d):
    """A directory entry as the directory, bookmark and user answers give it."""
    u = next((u for u in state['users'] if u['ContactId'] == d['ContactId']), None)
    return {'url': d['url'], 'directory_info': directory_info(d),
            'social_info': {'PersonalMessage': u['PersonalMessage'], 'ProfileImageUrl': u['UserPicture']} if u else None,
            'user_info': {'UserPicture': u['UserPicture'], 'WebUserName': u['WebUserName'],
                          'IMEnabled': u['IMEnabled']} if u else None}


def user_answer(u):
    d = entry(u['ContactId'])
    return {'UserId': u['UserId'], 'WebUserName': u['WebUserName'], 'Names': u['Names'], 'LastNames': u['LastNames'],
            'UserPicture': u['UserPicture'], 'IMEnabled': u['IMEnabled'],
            'directory_info': directory_info(d) if d else None,
            'social_info': {'PersonalMessage': u['PersonalMessage'], 'ProfileImageUrl': u['UserPicture']}}


def by_number(number):
    d = next((d for d in state['directory'] if number and number in
              (d['OfficeNumber'], d['MobileNumber'], d['HomeNumber'])), None)
    return {'CompleteName': d['CompleteName']} if d else None


def message_url(m):
    ext = os.path.splitext(m['file'])[1]
    return 'dws/files/%s/%s/%s/%s%s' % (m['user'], m['type'], m['box'], m['msg'], ext)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.command, self.path))

    def send(self, code, body, ctype='application/json; charset=utf-8'):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def authorized(self):
        auth = self.headers.get('Authorization', '')
        try:
            name, password = base64.b64decode(auth[6:]).decode('utf-8').split(':', 1)
        except Exception:
            return None
        u = user(name)
        return u if auth.startswith('Basic ') and u and u['Password'] == password else None

    def handle_any(self):
        parts = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        if self.command in ('POST', 'PUT'):
            length = int(self.headers.get('Content-Length') or 0)
            q.update({k: v[0] for k, v in parse_qs(self.rfile.read(length).decode('utf-8'), keep_blank_values=True).items()})
        path = parts.path
        if path.startswith('/user/upload_pic/'):
            return self.file(os.path.join(HERE, 'pictures', os.path.basename(path)), 'image/png')
        if path.startswith('/dws/files/'):
            with lock:
                m = next((m for m in state['messages'] if message_url(m) == path[1:]), None)
            return self.file(os.path.join(HERE, 'files', m['file']) if m else '', 'application/octet-stream')
        if not path.startswith('/dws/userapi/'):
            return self.send(404, {'error': 'not found'})
        me = self.authorized()
        if not me:
            return self.send(401, {'error': 'unauthorized'})
        with lock:
            code, body = self.api(self.command, path[len('/dws/userapi/'):], q, me)
        self.send(code, body)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def file(self, name, ctype):
        if not os.path.isfile(name):
            return self.send(404, {'error': 'not found'})
        self.send(200, open(name, 'rb').read(), ctype)

    def api(self, method, name, q, me):
        if (method, name) in (('GET', 'login'), ('GET', 'myself')):
            return 200, user_answer(me)
        if (method, name) == ('GET', 'user'):
            u = user(q.get('WebUserName', ''))
            return (200, user_answer(u)) if u else (404, {'error': 'no such user'})
        if (method, name) == ('GET', 'directory'):
            text = q.get('CompleteName', '').upper()
            return 200, [listing(d) for d in state['directory'] if d['Directory'] == q.get('Directory')
                         and d.get('Owner') in (None, me['WebUserName']) and text in d['CompleteName'].upper()]
        if name == 'social.user':
            marks = state['bookmarks'].setdefault(me['WebUserName'], [])
            if method == 'GET':
                return 200, [listing(entry(c)) for c in marks]
            if method == 'PUT' and 'data' in q:
                url = json.loads(q['data'])['BookmarkUser']['user_url']
                d = next((d for d in state['directory'] if d['url'] == url), None)
                if not d:
                    return 404, {'error': 'no such entry'}
                if d['ContactId'] not in marks:
                    marks.append(d['ContactId'])
                return 200, {'result': 'ok'}
            if method == 'PUT' and 'UnbookmarkUser' in q:
                marks[:] = [c for c in marks if entry(c)['url'] != q['UnbookmarkUser']]
                return 200, {'result': 'ok'}
        if name == 'social.sayit':
            if method == 'POST':
                state['sayits'].insert(0, {'user': me['WebUserName'], 'text': q.get('sayit', ''),
                                           'created_at': datetime.now(timezone.utc).strftime(FMT)})
                return 200, {'result': 'ok'}
            if method == 'GET':
                return 200, [{'sayit_data': {'sayit_text': s['text'], 'created_at': s['created_at'], 'user': {
                    'name': user(s['user'])['Names'], 'last_name': user(s['user'])['LastNames'],
                    'profile_image_url': user(s['user'])['UserPicture']}}} for s in state['sayits']]
        if name == 'call':
            if method == 'POST':
                hours = int(q.get('timezone') or 0)
                now = datetime.now(timezone.utc).replace(tzinfo=None) + timedelta(hours=hours)
                state['calls'].append({'user': me['WebUserName'], 'kind': 'placed', 'DenwaCallId': str(len(state['calls']) + 1),
                                       'ANI': entry(me['ContactId'])['OfficeNumber'], 'Destination': q.get('Destination', ''),
                                       'ConnectTime': now.strftime(FMT), 'Duration': '0'})
                return 200, {'result': 'ok'}
            if method == 'GET':
                kind = next((k for k in ('placed', 'received', 'missed') if k in q), None)
                return 200, [{'DenwaCallId': c['DenwaCallId'], 'ANI': c['ANI'], 'Destination': c['Destination'],
                              'ConnectTime': c['ConnectTime'], 'Duration': c['Duration'],
                              'directory_info': by_number(c['Destination'] if kind == 'placed' else c['ANI'])}
                             for c in state['calls'] if c['user'] == me['WebUserName'] and c['kind'] == kind
                             and q.get('dateFrom', '') <= c['ConnectTime'] <= q.get('dateTo', '9999')]
        if (method, name) == ('GET', 'calendar'):
            shift = timedelta(hours=int(q.get('timezone') or 0))
            return 200, [{'EventId': str(a['EventId']), 'Type': a['Type'], 'Title': a['Title'],
                          'BeginTime': str(a['BeginTime']), 'EndTime': str(a['BeginTime'] + 60 * int(a['Duration'])),
                          'Duration': a['Duration']} for a in state['agenda'] if a['user'] == me['WebUserName']
                         and (datetime.fromtimestamp(a['BeginTime'], timezone.utc) + shift).strftime('%Y-%m-%d') == q.get('date')]
        if name == 'message':
            mine = [m for m in state['messages'] if m['user'] == me['WebUserName']]
            if 'msg' not in q:
                return 200, [{k: m[k] for k in ('msg', 'size', 'box', 'type', 'date', 'from')} for m in mine
                             if q.get('From') in (None, m['from'])]
            m = next((m for m in mine if (m['type'], m['box'], m['msg']) == (q.get('type'), q.get('box'), q['msg'])), None)
            if not m:
                return 404, {'error': 'no such message'}
            if method == 'DELETE':
                state['messages'].remove(m)
                return 200, {'result': 'ok'}
            if m['box'] != 'Old':
                old = [int(o['msg'][-4:]) for o in mine if o['type'] == m['type'] and o['box'] == 'Old']
                m['box'], m['msg'] = 'Old', '%s%04d' % (m['msg'][:-4], max(old + [0]) + 1)
            return 200, {'url': message_url(m), 'newbox': m['box'], 'newmsg': m['msg']}
        return 404, {'error': 'not found'}


def write_xmpp(folder):
    """prosody's internal storage of the data file's users (plain passwords) and rosters ('name:to' gives
    a subscription other than both)."""
    host = os.path.join(folder, DOMAIN.replace('-', '%2d'))
    os.makedirs(os.path.join(host, 'accounts'), exist_ok=True)
    os.makedirs(os.path.join(host, 'roster'), exist_ok=True)
    for u in state['users']:
        with open(os.path.join(host, 'accounts', u['WebUserName'] + '.dat'), 'w') as f:
            f.write('return {\n\t["password"] = %s;\n};\n' % json.dumps(u['Password']))
        items = ''.join('\t[%s] = { ["subscription"] = %s; ["name"] = %s; ["groups"] = {}; };\n'
                        % (json.dumps(p + '@' + DOMAIN), json.dumps(s or 'both'), json.dumps(p))
                        for p, _, s in (m.partition(':') for m in state['roster'].get(u['WebUserName'], [])))
        with open(os.path.join(host, 'roster', u['WebUserName'] + '.dat'), 'w') as f:
            f.write('return {\n\t[false] = { ["version"] = 1; };\n%s};\n' % items)


if __name__ == '__main__':
    if sys.argv[1:2] == ['--xmpp']:
        write_xmpp(sys.argv[2])
    else:
        port = int(sys.argv[2]) if sys.argv[1:2] == ['--port'] else 80
        ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
