// Stands in for the app's backends on this machine, in one process:
// - Parse Server (database, users, Cloud Code in cloud/main.js) on http://localhost:1337/parse;
//   the store's record of paid purchases (for the billing stand-in) on http://localhost:1337/store;
// - over HTTPS on 127.0.0.1:443, for the host names that the hosts file points here:
//   the event API (casual pairings, web tokens, scorecards), the AWS Lambda functions and the S3 bucket
//   that AmazonUtil calls, and the Firebase realtime database tree (REST: <path>.json).
const path = require('path');
const fs = require('fs');
const http = require('http');
const https = require('https');
const crypto = require('crypto');
const express = require('express');

const DATA = path.join(__dirname, 'data');
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(DATA, 'logs'); // read when parse-server loads
const { ParseServer } = require('parse-server');
const tree = require('./tree');

const MASTER_KEY = 'playerapp-master';
const M = { useMasterKey: true };
const EVENT_API_HOSTS = ['eventapi.tournament-app.example', 'eventapi.tourney.example',
  'api.tournament-service.example', 'eventapi.tourneyhub.example'];
const LAMBDA_HOST = 'lambda.us-east-1.amazonaws.com';
const S3_HOSTS = ['s3.amazonaws.com', 's3.us-east-1.amazonaws.com'];
const BUCKET = 'bcp-army-lists';
const FIREBASE_HOST = 'playerapp-default-rtdb.firebaseio.com';

// ---------- helpers ----------
const userPointer = (id) => Parse.User.createWithoutData(id);
const isoDate = (d) => (d ? d.toISOString() : undefined); // "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
const fail = (status, message) => Object.assign(new Error(message), { status });

async function getOrFail(className, id, what) {
  if (!id) throw fail(400, `${what} missing`);
  const obj = await new Parse.Query(className).equalTo('objectId', id).first(M);
  if (!obj) throw fail(404, `${what} not found`);
  return obj;
}

// ---------- event API ----------
function casualPairingMap(p) {
  return {
    objectId: p.id, isDone: p.get('isDone') === true, pairingType: p.get('pairingType'),
    pairingName: p.get('pairingName'), gameSystemId: p.get('gameSystem')?.id, scorecardId: p.get('scorecardId'),
    player1: p.get('player1'), player2: p.get('player2'), createdAt: isoDate(p.createdAt),
  };
}

// HS256 JSON Web Token, signed with this server's own secret
let jwtSecret;
function signToken(claims) {
  if (!jwtSecret) {
    const file = path.join(DATA, 'jwt-secret');
    if (!fs.existsSync(file)) fs.writeFileSync(file, crypto.randomBytes(32).toString('hex'), { mode: 0o600 });
    jwtSecret = fs.readFileSync(file, 'utf8');
  }
  const b64 = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
  const body = `${b64({ alg: 'HS256', typ: 'JWT' })}.${b64(claims)}`;
  return `${body}.${crypto.createHmac('sha256', jwtSecret).update(body).digest('base64url')}`;
}

const api = express.Router();
api.use(express.json({ type: () => true }));
api.use((req, res, next) => (req.get('x-api-key') ? next() : res.status(403).json({ message: 'Forbidden' })));

api.post('/prod/get-pairings', async (req, res) => {
  const { userId, pairingType } = req.body;
  if (pairingType !== 'BCPCasualPairing') throw fail(400, `unknown pairingType ${pairingType}`);
  const owner = await getOrFail('_User', userId, 'user');
  const rows = await new Parse.Query('BCPCasualPairing').equalTo('owner', owner).descending('createdAt').limit(1000).find(M);
  res.json(rows.map(casualPairingMap));
});

api.post('/prod/create-update-casualpairing', async (req, res) => {
  const b = req.body;
  const owner = await getOrFail('_User', b.ownerId, 'owner');
  const pairing = b.objectId ? await getOrFail('BCPCasualPairing', b.objectId, 'casual pairing')
    : new Parse.Object('BCPCasualPairing', { owner, isDone: false });
  if (pairing.get('owner').id !== owner.id) throw fail(403, 'not the owner of this casual pairing');
  if (b.gameSystemId) pairing.set('gameSystem', await getOrFail('BCPGameSystem', b.gameSystemId, 'game system'));
  for (const key of ['pairingType', 'pairingName', 'scorecardId', 'isDone']) if (key in b) pairing.set(key, b[key]);
  for (const key of ['player1', 'player2']) if (b.players?.[key]) pairing.set(key, { ...pairing.get(key), ...b.players[key] });
  await pairing.save(null, M);
  res.json(casualPairingMap(pairing));
});

// Called for casual pairings, pairings and team pairings (one path on three hosts): the body says which.
api.post('/prod/generate-web-token', async (req, res) => {
  const b = req.body;
  await getOrFail('_User', b.userId, 'user');
  const claims = { sub: b.userId, aud: req.hostname, iat: Math.floor(Date.now() / 1000) };
  claims.exp = claims.iat + 3600;
  for (const [key, className] of [['casualPairingId', 'BCPCasualPairing'], ['pairingId', 'Pairing'], ['teamPairingId', 'TeamPairing']]) {
    if (b[key]) claims[key] = (await getOrFail(className, b[key], key)).id;
  }
  for (const key of ['isTO', 'useGSD']) if (key in b) claims[key] = b[key];
  res.json(signToken(claims));
});

api.post('/prod/get-scorecards', async (req, res) => {
  const query = new Parse.Query('BCPScorecard').limit(1000);
  if (req.body.public === true) query.equalTo('public', true);
  const rows = await query.find(M);
  res.json(rows.map((s) => ({ objectId: s.id, pairingType: s.get('type'), name: s.get('name'), gameSystemId: s.get('gameSystem')?.id })));
});

// ---------- AWS Lambda (Invoke API) ----------
function milesBetween(a, b) {
  const rad = Math.PI / 180;
  const h = Math.sin((b.latitude - a.latitude) * rad / 2) ** 2 + Math.cos(a.latitude * rad) * Math.cos(b.latitude * rad)
    * Math.sin((b.longitude - a.longitude) * rad / 2) ** 2;
  return 2 * 3958.8 * Math.asin(Math.sqrt(h));
}

// Events matching a search request: dates arrive as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" and are read as UTC,
// as they are written back.
async function findEvents(r) {
  const query = new Parse.Query('Event').include('location').ascending('eventDate').limit(1000);
  if (r.startDate) query.greaterThanOrEqualTo('eventDate', new Date(r.startDate));
  if (r.endDate) query.lessThanOrEqualTo('eventDate', new Date(r.endDate));
  if (r.gameType != null && r.gameType !== '') query.equalTo('gameType', Number(r.gameType));
  if (r.userId) {
    const players = await new Parse.Query('Player').equalTo('user', userPointer(r.userId)).limit(1000).find(M);
    query.containedIn('objectId', players.map((p) => p.get('event')?.id).filter(Boolean));
  }
  let events = await query.find(M);
  if (r.searchString) {
    const text = String(r.searchString).toLowerCase();
    events = events.filter((e) => [e.get('name'), e.get('searchString')].some((s) => s && s.toLowerCase().includes(text)));
  }
  if (r.center && r.center.latitude != null && r.center.longitude != null) {
    const center = { latitude: parseFloat(r.center.latitude), longitude: parseFloat(r.center.longitude) };
    const miles = r.distance != null ? parseFloat(r.distance) : Infinity;
    events = events.filter((e) => {
      const c = e.get('location')?.get('coordinate');
      return c && milesBetween(center, c) <= miles;
    });
  }
  return events;
}

function eventMap(e) {
  const loc = e.get('location');
  return {
    eventId: e.get('eventId'), name: e.get('name'), eventDate: isoDate(e.get('eventDate')),
    eventEndDate: isoDate(e.get('eventEndDate')), photoUrl: e.get('photoUrl'), city: loc?.get('city'),
    state: loc?.get('state'), country: loc?.get('country'), gameType: e.get('gameType'),
    sponsored: e.get('sponsored') === true, showOnline: e.get('showOnline') === true,
  };
}

const num = (o, key) => Number(o.get(key) || 0);

// Each event with the lists of its players, ranked as placings.
async function searchLists(r) {
  const events = await findEvents(r);
  const players = await new Parse.Query('Player').containedIn('event', events).include(['user', 'team', 'army'])
    .limit(10000).find(M);
  const games = await new Parse.Query('Game').containedIn('player', players).limit(10000).find(M);
  return events.map((e) => {
    const ranked = players.filter((p) => p.get('event').id === e.id)
      .sort((a, b) => num(b, 'swissPoints') - num(a, 'swissPoints') || num(b, 'battlePoints') - num(a, 'battlePoints')
        || num(b, 'strengthOfSchedule') - num(a, 'strengthOfSchedule'));
    const placings = ranked.map((p, i) => ({ p, placing: i + 1 }))
      .filter(({ p }) => (p.get('armyList') || p.get('armyListHTML')) && (!r.factionId || p.get('army')?.id === r.factionId))
      .map(({ p, placing }) => ({
        playerId: p.get('playerId'),
        name: [p.get('user')?.get('firstName') ?? p.get('firstName'), p.get('user')?.get('lastName') ?? p.get('lastName')].filter(Boolean).join(' '),
        teamName: p.get('team')?.get('name') || '', armyName: p.get('army')?.get('name') || '',
        armyList: p.get('armyList') || '', armyListHTML: p.get('armyListHTML') || '', listStatus: p.get('listStatus') || '',
        battlePoints: num(p, 'battlePoints'), swissPoints: num(p, 'swissPoints'), strengthOfSchedule: num(p, 'strengthOfSchedule'),
        WHArmyPoints: num(p, 'whArmyPoints'), WHControlPoints: num(p, 'whControlPoints'), marginOfVictory: num(p, 'marginOfVictory'),
        ITCPoints: num(p, 'ITCBonusPoints'), itcBonusPoints: num(p, 'ITCBonusPoints'),
        games: games.filter((g) => g.get('player').id === p.id).sort((a, b) => num(a, 'gameNumber') - num(b, 'gameNumber'))
          .map((g) => ({ gameNum: num(g, 'gameNumber'), gameResult: num(g, 'gameResult'), gamePoints: num(g, 'gamePoints') })),
        placing, primaryKey: 'swissPoints', primaryString: 'Swiss Points', secondaryKey: 'battlePoints',
        secondaryString: 'Battle Points', gameType: num(e, 'gameType'), isITC: e.get('eventType') === 1,
      }));
    return { eventId: e.get('eventId'), name: e.get('name'), eventDate: isoDate(e.get('eventDate')), hideLists: e.get('hideLists') === true, placings };
  }).filter((e) => e.placings.length > 0);
}

// Stores both sides' scores of a team pairing as its two Games, then refreshes the team players' records.
async function submitTeamGameScore({ pairingId, gameData }) {
  const tp = await new Parse.Query('TeamPairing').include(['player1Game', 'player2Game']).get(pairingId, M);
  const sides = [gameData.player1, gameData.player2];
  if (!sides[0] || !sides[1]) throw fail(400, 'gameData needs player1 and player2');
  const metrics = gameData.metrics || Object.keys(sides[0]);
  for (let i = 0; i < 2; i++) {
    const mine = sides[i], theirs = sides[1 - i], slot = `player${i + 1}`;
    const game = tp.get(`${slot}Game`) || new Parse.Object('Game', { gameId: crypto.randomUUID() });
    for (const key of metrics) if (key in mine) game.set(key, mine[key]);
    const diff = Number(mine.gamePoints || 0) - Number(theirs.gamePoints || 0);
    game.set({ gameNumber: num(tp, 'round'), gameResult: diff > 0 ? 2 : diff === 0 ? 1 : 0, marginOfVictory: Math.max(diff, 0) });
    if (tp.get(`teamPlayer${i + 1}`)) game.set('teamPlayer', tp.get(`teamPlayer${i + 1}`));
    tp.set(`${slot}Game`, await game.save(null, M));
  }
  tp.set('isDone', true);
  await tp.save(null, M);
  for (const key of ['teamPlayer1', 'teamPlayer2']) {
    if (tp.get(key)) await Parse.Cloud.run('updateTeamPlayerGameRecord', { playerId: tp.get(key).id }, M);
  }
  return 'Success';
}

// Sums a team pairing's games: those of its individual pairings, else its own two Games.
async function calculateTeamScore({ eventId, pairingId }) {
  const tp = await new Parse.Query('TeamPairing').include(['event', 'player1Game', 'player2Game']).get(pairingId, M);
  if (eventId && tp.get('event')?.id !== eventId) throw fail(400, 'team pairing is not in this event');
  let pairings = await new Parse.Query('Pairing').equalTo('teamPairing', tp).include(['player1Game', 'player2Game']).limit(1000).find(M);
  if (pairings.length === 0) pairings = [tp];
  const score = { team1Points: 0, team2Points: 0, team1Wins: 0, team2Wins: 0, gamesDone: 0, gamesTotal: pairings.length };
  for (const p of pairings) {
    const g1 = p.get('player1Game'), g2 = p.get('player2Game');
    if (g1) { score.team1Points += num(g1, 'gamePoints'); score.team1Wins += num(g1, 'gameResult') === 2 ? 1 : 0; }
    if (g2) { score.team2Points += num(g2, 'gamePoints'); score.team2Wins += num(g2, 'gameResult') === 2 ? 1 : 0; }
    if (p.get('isDone')) score.gamesDone++;
  }
  return score;
}

const LAMBDAS = {
  searchEvents: async (r) => (await findEvents(r)).map(eventMap),
  searchLists, submitTeamGameScore, calculateTeamScore,
};

const lambda = express.Router();
lambda.use(express.text({ type: () => true }));
lambda.post('/2015-03-31/functions/:name/invocations', async (req, res) => {
  const name = req.params.name.split(':').pop();
  res.set('x-amzn-RequestId', crypto.randomUUID());
  if (!LAMBDAS[name]) {
    return res.status(404).set('x-amzn-ErrorType', 'ResourceNotFoundException')
      .json({ Type: 'User', message: `Function not found: ${name}` });
  }
  try {
    res.status(200).json(await LAMBDAS[name](req.body ? JSON.parse(req.body) : {}));
  } catch (e) {
    res.status(200).set('X-Amz-Function-Error', 'Unhandled').json({ errorMessage: e.message, errorType: e.name });
  }
});

// ---------- S3 (bucket bcp-army-lists, files under data/s3/<bucket>) ----------
function s3Error(res, status, code, message) {
  res.status(status).type('application/xml')
    .send(`<?xml version="1.0" encoding="UTF-8"?>\n<Error><Code>${code}</Code><Message>${message}</Message></Error>`);
}

function s3Object(req, res, bucket, key) {
  if (bucket !== BUCKET) return s3Error(res, 404, 'NoSuchBucket', 'The specified bucket does not exist');
  const dir = path.join(DATA, 's3', BUCKET);
  const file = path.join(dir, key);
  if (!key || !file.startsWith(dir + path.sep)) return s3Error(res, 400, 'InvalidArgument', 'Invalid key');
  if (req.method === 'PUT') {
    if (req.get('X-Parse-Master-Key') !== MASTER_KEY) return s3Error(res, 403, 'AccessDenied', 'Access Denied');
    fs.mkdirSync(path.dirname(file), { recursive: true });
    fs.writeFileSync(file, req.body);
    return res.set('ETag', `"${crypto.createHash('md5').update(req.body).digest('hex')}"`).end();
  }
  if (req.method !== 'GET' && req.method !== 'HEAD') return s3Error(res, 405, 'MethodNotAllowed', 'Method not allowed');
  if (!fs.existsSync(file) || !fs.statSync(file).isFile()) return s3Error(res, 404, 'NoSuchKey', 'The specified key does not exist.');
  const content = fs.readFileSync(file);
  res.set({
    ETag: `"${crypto.createHash('md5').update(content).digest('hex')}"`, 'Accept-Ranges': 'bytes',
    'Last-Modified': fs.statSync(file).mtime.toUTCString(),
    'Content-Type': key.toLowerCase().endsWith('.pdf') ? 'application/pdf' : 'application/octet-stream',
  });
  let body = content;
  const range = /^bytes=(\d*)-(\d*)$/.exec(req.get('Range') || '');
  if (range && (range[1] || range[2])) {
    let start = range[1] ? Number(range[1]) : Math.max(content.length - Number(range[2]), 0);
    const end = range[1] && range[2] ? Math.min(Number(range[2]), content.length - 1) : content.length - 1;
    if (start >= content.length || start > end) {
      res.set('Content-Range', `bytes */${content.length}`);
      return s3Error(res, 416, 'InvalidRange', 'The requested range is not satisfiable');
    }
    body = content.subarray(start, end + 1);
    res.status(206).set('Content-Range', `bytes ${start}-${end}/${content.length}`);
  }
  res.set('Content-Length', String(body.length));
  return req.method === 'HEAD' ? res.end() : res.end(body);
}

const s3 = express.Router();
s3.use(express.raw({ type: () => true, limit: '50mb' }));
s3.all('/{*key}', (req, res) => {
  const parts = req.path.slice(1).split('/');
  const bucket = req.s3Bucket || parts.shift();
  s3Object(req, res, bucket, parts.map(decodeURIComponent).join('/'));
});

// ---------- Firebase realtime database (REST) ----------
const firebase = express.Router();
firebase.use(express.text({ type: () => true, limit: '50mb' }));
firebase.all('/{*path}', (req, res) => {
  if (!req.path.endsWith('.json')) return res.status(404).json({ error: 'Not found: use <path>.json' });
  const segs = decodeURIComponent(req.path.slice(1, -'.json'.length)).split('/').filter(Boolean);
  let body;
  try { body = req.body ? JSON.parse(req.body) : null; } catch (e) { return res.status(400).json({ error: 'Invalid data; couldn\'t parse JSON object.' }); }
  switch (req.method) {
    case 'GET': return res.json(tree.get(segs));
    case 'PUT': tree.set(segs, body); return res.json(body);
    case 'PATCH':
      if (body === null || typeof body !== 'object' || Array.isArray(body)) return res.status(400).json({ error: 'PATCH needs an object' });
      for (const [k, v] of Object.entries(body)) tree.set(segs.concat(k.split('/').filter(Boolean)), v);
      return res.json(body);
    case 'DELETE': tree.set(segs, null); return res.json(null);
    default: return res.status(405).json({ error: 'Method not allowed' });
  }
});

// ---------- the store's server side (purchase records, on http://localhost:1337/store) ----------
// The billing stand-in records here, with the master key, each purchase that test code switched it to treat as paid;
// verifySubscription (cloud/main.js) grants only purchase tokens recorded here.
const store = express.Router();
store.use(express.json({ type: () => true }));
store.post('/purchases', async (req, res) => {
  if (req.get('X-Parse-Master-Key') !== MASTER_KEY) throw fail(403, 'only the store records purchases');
  const { purchaseToken, sku } = req.body || {};
  if (typeof purchaseToken !== 'string' || !purchaseToken || typeof sku !== 'string' || !sku) throw fail(400, 'purchaseToken and sku needed');
  if (await new Parse.Query('StorePurchase').equalTo('purchaseToken', purchaseToken).first(M)) throw fail(409, 'purchase already recorded');
  await new Parse.Object('StorePurchase', { purchaseToken, sku, ACL: new Parse.ACL() }).save(null, M);
  res.status(201).json({ purchaseToken, sku });
});
store.use((err, req, res, next) => res.status(err.status || 500).json({ message: err.message }));

// ---------- start ----------
async function main() {
  fs.mkdirSync(DATA, { recursive: true });
  const parseServer = new ParseServer({
    databaseURI: 'postgres://playerapp:playerapp@127.0.0.1:5433/playerapp',
    appId: 'playerapp', clientKey: 'playerapp-client', masterKey: MASTER_KEY,
    serverURL: 'http://localhost:1337/parse', cloud: path.join(__dirname, 'cloud/main.js'),
    allowClientClassCreation: true, enforcePrivateUsers: false,
  });
  await parseServer.start();
  const app = express();
  app.use('/parse', parseServer.app);
  app.use('/store', store);
  const parseHttp = http.createServer(app);
  parseServer.server = parseHttp;

  const web = express();
  web.use((req, res, next) => {
    const host = req.hostname;
    if (EVENT_API_HOSTS.includes(host)) return api(req, res, next);
    if (host === LAMBDA_HOST) return lambda(req, res, next);
    if (S3_HOSTS.includes(host)) return s3(req, res, next);
    if (host === `${BUCKET}.s3.amazonaws.com` || host === `${BUCKET}.s3.us-east-1.amazonaws.com`) {
      req.s3Bucket = BUCKET;
      return s3(req, res, next);
    }
    if (host === FIREBASE_HOST) return firebase(req, res, next);
    return res.status(404).json({ error: `unknown host ${host}` });
  });
  web.use((err, req, res, next) => res.status(err.status || (err.code === Parse.Error.OBJECT_NOT_FOUND ? 404 : 500)).json({ message: err.message }));
  const tls = { key: fs.readFileSync(path.join(DATA, 'key.pem')), cert: fs.readFileSync(path.join(DATA, 'cert.pem')) };
  const webHttps = https.createServer(tls, web);

  const listen = (server, port, what) => new Promise((resolve) => server.listen(port, '127.0.0.1', resolve)
    .on('error', (e) => { console.error(`${what} on port ${port}: ${e.message}`); process.exit(1); }));
  await listen(parseHttp, 1337, 'Parse');
  await listen(webHttps, 443, 'HTTPS');
  console.log('stub server up: http://localhost:1337/parse and https://127.0.0.1:443');
  process.on('SIGTERM', async () => {
    webHttps.close();
    await parseServer.handleShutdown();
    process.exit(0);
  });
}

main().catch((e) => { console.error(e); process.exit(1); });
