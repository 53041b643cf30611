// Stands in for the app's Cloud Code on its Parse Server: the functions the app calls with
// ParseCloud.callFunctionInBackground. Mail cannot be sent here: each mail is recorded as a MailLog row.
const crypto = require('crypto');
const tree = require('../tree');

const M = { useMasterKey: true };
const SKU_MONTHS = { '1mo': 1, '6mo': 6, '12mo': 12 };

const fail = (message) => new Parse.Error(Parse.Error.SCRIPT_FAILED, message);
const num = (o, key) => Number(o.get(key) || 0);

async function userForEmail(email) {
  const address = String(email || '').toLowerCase();
  const byUsername = new Parse.Query(Parse.User).equalTo('username', address);
  const byEmail = new Parse.Query(Parse.User).equalTo('email', address);
  return Parse.Query.or(byUsername, byEmail).first(M);
}

function recordMail(to, subject, related) {
  return new Parse.Object('MailLog', { to, subject, ...related, ACL: new Parse.ACL() }).save(null, M);
}

// Rows only their user may read (and only Cloud Code may write)
function readableBy(user) {
  const acl = new Parse.ACL();
  acl.setReadAccess(user, true);
  return acl;
}

// Only the signed-in user (or the master key) may act for a user.
function requireSelf(req, user) {
  if (!req.master && (!req.user || req.user.id !== user.id)) throw fail('Not allowed for this user');
}

// ---------- accounts ----------
// Parse keeps no plain passwords, and an inactive account goes only to whoever reads its mail: a sign-up over it
// is refused and a confirmation is mailed to the account's address; once the mailed token is confirmed
// (confirmAccount), a sign-up with the same password sets that password. No password is handed back.
const hashed = (password, salt) => crypto.scryptSync(String(password), salt, 32).toString('hex');

Parse.Cloud.define('getPasswordForUser', async (req) => {
  const user = await new Parse.Query(Parse.User).get(req.params.userId, M);
  if (user.get('active') === true) throw fail('User is active');
  const claim = await new Parse.Query('AccountClaim').equalTo('user', user).first(M)
    || new Parse.Object('AccountClaim', { user, ACL: new Parse.ACL() });
  if (claim.get('confirmed') && claim.get('hash') === hashed(req.params.password, claim.get('salt'))) {
    user.setPassword(req.params.password);
    await user.save(null, M);
    await claim.destroy(M);
    return {};
  }
  const salt = crypto.randomBytes(16).toString('hex');
  const token = crypto.randomBytes(24).toString('base64url');
  await claim.save({ salt, hash: hashed(req.params.password, salt), token, confirmed: false }, M);
  await recordMail(user.get('email') || user.get('username'), 'Confirm your account', { user, token });
  throw fail('This email address has an account. Confirm it from the email we sent, then sign up again.');
});

Parse.Cloud.define('confirmAccount', async (req) => {
  const claim = await new Parse.Query('AccountClaim').equalTo('token', String(req.params.token)).first(M);
  if (!claim) throw fail('This confirmation is no longer valid.');
  await claim.save({ confirmed: true }, M);
  return 'Account confirmed.';
});

Parse.Cloud.define('sendPasswordResetEmail', async (req) => {
  const user = await userForEmail(req.params.email);
  if (!user) throw fail("Email address doesn't exist.");
  await recordMail(user.get('email') || user.get('username'), 'Password reset', { user });
  return 'Password reset email sent.';
});

// ---------- players ----------
async function findOrCreateByName(className, name, extra = {}) {
  const searchName = name.toLowerCase();
  const query = new Parse.Query(className).equalTo('searchName', searchName);
  for (const [k, v] of Object.entries(extra)) query.equalTo(k, v);
  return (await query.first(M)) || new Parse.Object(className, { name, searchName, ...extra }).save(null, M);
}

// Updates the Player with playerId, or creates one for eventId, from the player form's fields.
Parse.Cloud.define('savePlayerInfoForEvent', async (req) => {
  const p = req.params;
  let player;
  if (p.playerId) {
    player = await new Parse.Query('Player').equalTo('playerId', p.playerId).first(M);
    if (!player) throw fail('Player not found');
  } else {
    player = new Parse.Object('Player', { playerId: crypto.randomUUID(), dropped: false, checkedIn: false });
  }
  if (!player.get('event')) {
    const found = p.eventId && await new Parse.Query('Event').equalTo('eventId', p.eventId).first(M);
    if (found) player.set('event', found);
    else if (!p.playerId) throw fail('Event not found');
  }
  const event = player.get('event') && await player.get('event').fetch(M);
  for (const key of ['firstName', 'lastName', 'dropped']) if (key in p) player.set(key, p[key]);
  if ('notCheckedIn' in p) player.set('checkedIn', !p.notCheckedIn);
  let user = player.get('user');
  if (p.email) {
    player.set('email', p.email.toLowerCase());
    user = user || await userForEmail(p.email);
    if (user) player.set('user', user);
  }
  if (p.password) player.set({ passwordSalt: p.password.salt, passwordHash: p.password.hash });
  if (p.noTeam) {
    if (player.has('team')) player.unset('team'); // the Postgres adapter fails on unsetting an unknown column
  } else if (p.teamName) {
    const team = await findOrCreateByName('Team', p.teamName);
    if (user) { team.addUnique('users', user); await team.save(null, M); }
    player.set('team', team);
  }
  if (p.armyName) {
    player.set('army', await findOrCreateByName('Army', p.armyName, event?.get('gameType') != null ? { gameType: event.get('gameType') } : {}));
  }
  if (p.systemId) {
    player.set('systemId', p.systemId);
    if (user && p.systemIdKey) await user.save({ [p.systemIdKey.replace(/ /g, '_')]: p.systemId }, M);
  }
  await player.save(null, M);
  return new Parse.Query('Player').include(['team', 'army', 'event', 'user']).get(player.id, M);
});

// Recomputes a player's (or team player's) record from its Games; strength of schedule is the sum of
// the opponents' swiss points, found through the pairings the player sat in.
async function updateRecord(row, gameKey, pairingClass, sideKey) {
  const games = await new Parse.Query('Game').equalTo(gameKey, row).limit(1000).find(M);
  const record = { battlePoints: 0, swissPoints: 0, marginOfVictory: 0, whArmyPoints: 0, whControlPoints: 0, strengthOfSchedule: 0 };
  for (const g of games) {
    record.battlePoints += num(g, 'gamePoints');
    record.swissPoints += { 2: 3, 1: 1 }[num(g, 'gameResult')] || 0;
    record.marginOfVictory += num(g, 'marginOfVictory');
    record.whArmyPoints += num(g, 'WHArmyPoints');
    record.whControlPoints += num(g, 'WHControlPoints');
  }
  const pairings = await Parse.Query.or(
    new Parse.Query(pairingClass).equalTo(`${sideKey}1`, row), new Parse.Query(pairingClass).equalTo(`${sideKey}2`, row),
  ).include([`${sideKey}1`, `${sideKey}2`]).limit(1000).find(M);
  for (const pairing of pairings) {
    const opponent = pairing.get(`${sideKey}1`)?.id === row.id ? pairing.get(`${sideKey}2`) : pairing.get(`${sideKey}1`);
    if (opponent) record.strengthOfSchedule += num(opponent, 'swissPoints');
  }
  await row.save(record, M);
  return `Record updated: ${games.length} games`;
}

Parse.Cloud.define('updatePlayerGameRecord', async (req) => {
  const player = await new Parse.Query('Player').equalTo('playerId', req.params.playerId).first(M);
  if (!player) throw fail('Player not found');
  return updateRecord(player, 'player', 'Pairing', 'player');
});

Parse.Cloud.define('updateTeamPlayerGameRecord', async (req) => {
  const teamPlayer = await new Parse.Query('TeamPlayer').get(req.params.playerId, M);
  return updateRecord(teamPlayer, 'teamPlayer', 'TeamPairing', 'teamPlayer');
});

// ---------- rewards shop ----------
// Pays a product with the user's store points: one of each product per calendar month.
Parse.Cloud.define('purchaseProduct', async (req) => {
  const user = await new Parse.Query(Parse.User).get(req.params.userId, M);
  requireSelf(req, user);
  const product = await new Parse.Query('BCPProduct').equalTo('productIdentifier', req.params.productIdentifier).first(M);
  if (!product) throw fail('Product not found');
  const now = new Date();
  const monthStart = new Date(now.getFullYear(), now.getMonth(), 1);
  const already = await new Parse.Query('BCPProductReceipt').equalTo('user', user).equalTo('product', product)
    .greaterThanOrEqualTo('createdAt', monthStart).first(M);
  if (already) throw fail('You can only purchase one of this item each month.');
  const cost = num(product, 'pointsCost');
  if (cost > num(user, 'storePoints')) throw fail('Not enough store points');
  const receipt = new Parse.Object('BCPProductReceipt', { user, product, email: user.get('email') || user.get('username'), pointsCost: cost, ACL: readableBy(user) });
  if (product.get('shop')) receipt.set('shop', product.get('shop'));
  user.increment('storePoints', -cost);
  await user.save(null, M);
  await receipt.save(null, M);
  await recordMail(receipt.get('email'), `Your reward: ${product.get('name')}`, { user, receipt });
  return 'Reward redeemed.';
});

Parse.Cloud.define('resendReceiptEmail', async (req) => {
  const receipt = await new Parse.Query('BCPProductReceipt').include(['product', 'user']).get(req.params.receiptId, M);
  requireSelf(req, receipt.get('user'));
  await recordMail(receipt.get('email'), `Your reward: ${receipt.get('product').get('name')}`,
    { user: receipt.get('user'), receipt });
  return 'Email resent.';
});

// ---------- subscriptions ----------
// A user's subscription and store points change only through Cloud Code (dirtyKeys: dirty() is true for any key
// of a new user, which would refuse every sign-up); store purchases (written by
// the store's route in server.js) and subscriptions only with the master key.
Parse.Cloud.beforeSave(Parse.User, (req) => {
  if (!req.master && ['subscribed', 'storePoints'].some((key) => req.object.dirtyKeys().includes(key))) throw fail('Not allowed');
});
for (const className of ['StorePurchase', 'BCPSubscription']) {
  Parse.Cloud.beforeSave(className, (req) => { if (!req.master) throw fail('Not allowed'); });
}

// Records a store purchase token and answers the new subscription's id; verifySubscription then
// grants the subscription on the user once the store knows the token as a purchase of that sku.
Parse.Cloud.define('createSubscription', async (req) => {
  const { purchaseToken, sku, userId } = req.params;
  const user = await new Parse.Query(Parse.User).get(userId, M);
  requireSelf(req, user);
  if (!SKU_MONTHS[sku]) throw fail(`Unknown subscription ${sku}`);
  if (typeof purchaseToken !== 'string' || purchaseToken.trim() === '') throw fail('Purchase token missing');
  const used = await new Parse.Query('BCPSubscription').equalTo('purchaseToken', purchaseToken).first(M);
  if (used) throw fail('Purchase token already recorded');
  const subscription = new Parse.Object('BCPSubscription', { user, purchaseToken, sku, verified: false, ACL: readableBy(user) });
  return (await subscription.save(null, M)).id;
});

Parse.Cloud.define('verifySubscription', async (req) => {
  const subscription = await new Parse.Query('BCPSubscription').include('user').get(req.params.subscriptionId, M);
  const user = subscription.get('user');
  requireSelf(req, user);
  const purchase = await new Parse.Query('StorePurchase').equalTo('purchaseToken', subscription.get('purchaseToken')).first(M);
  if (!purchase || purchase.get('sku') !== subscription.get('sku')) throw fail('The store has no such purchase');
  const expiresAt = new Date();
  expiresAt.setMonth(expiresAt.getMonth() + SKU_MONTHS[subscription.get('sku')]);
  await subscription.save({ verified: true, expiresAt }, M);
  await user.save({ subscribed: true }, M);
  return 'Subscription verified';
});

// ---------- seated (board-game) pairings, kept in the realtime tree ----------
// BCPSeatedPairings/{eventId}/{round}/{pairingId}: {tableNumber, isDone, players: [seat]}
function seatedPairing({ eventId, round, pairingId }) {
  const at = ['BCPSeatedPairings', String(eventId), String(round), String(pairingId)];
  const pairing = tree.get(at);
  if (!pairing) throw fail('Seated pairing not found');
  return { at, pairing };
}

// Stores the seats of a pairing in the order given.
Parse.Cloud.define('saveSeatedPairing', async (req) => {
  const { at } = seatedPairing(req.params);
  const seats = req.params.players;
  if (!Array.isArray(seats) || seats.some((seat) => !seat || !seat.playerId)) throw fail('Each seat needs a playerId');
  tree.set(at.concat('players'), seats);
  return 'Success';
});

// Records each seat's result as the player's Game for the round, updates the players' records, and
// shows the results in the tree.
Parse.Cloud.define('saveSeatedGameResults', async (req) => {
  const { at, pairing } = seatedPairing(req.params);
  const results = req.params.gameData?.players || [];
  const metrics = req.params.gameData?.metrics || ['gamePoints', 'gameResult'];
  const seats = pairing.players || [];
  for (const result of results) {
    const seat = seats.find((s) => s && s.playerId === result.playerId);
    if (!seat) throw fail(`Player ${result.playerId} is not seated at this table`);
    const player = await new Parse.Query('Player').equalTo('playerId', result.playerId).first(M);
    if (!player) throw fail('Player not found');
    const game = (await new Parse.Query('Game').equalTo('player', player).equalTo('seatedPairingId', req.params.pairingId).first(M))
      || new Parse.Object('Game', { player, seatedPairingId: req.params.pairingId, gameId: crypto.randomUUID() });
    game.set('gameNumber', Number(req.params.round));
    for (const key of metrics) if (typeof result[key] === 'number' && Number.isFinite(result[key])) game.set(key, result[key]);
    await game.save(null, M);
    await Parse.Cloud.run('updatePlayerGameRecord', { playerId: result.playerId }, M);
    seat.gamePoints = num(game, 'gamePoints');
    seat.gameResult = num(game, 'gameResult');
    seat.resultString = `${seat.gamePoints} pts${seat.gameResult === 2 ? ' (winner)' : ''}`;
  }
  tree.set(at, { ...pairing, players: seats, isDone: true });
  return 'Success';
});
