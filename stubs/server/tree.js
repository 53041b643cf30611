// Stands in for the Firebase realtime database's storage: one JSON tree, kept in data/firebase.json,
// read and written by path (a list of keys). Served over REST by server.js and updated by Cloud Code.
const fs = require('fs');
const path = require('path');

const FILE = path.join(__dirname, 'data', 'firebase.json');
let root = fs.existsSync(FILE) ? JSON.parse(fs.readFileSync(FILE, 'utf8')) : null;

const isObject = (v) => v !== null && typeof v === 'object' && !Array.isArray(v);

// Firebase keeps no empty objects and no nulls (a node without children does not exist), and keeps
// lists as objects keyed by index.
function prune(v) {
  if (Array.isArray(v)) v = Object.fromEntries(v.map((x, i) => [String(i), x]));
  if (!isObject(v)) return v;
  const out = {};
  for (const [k, x] of Object.entries(v)) { const p = prune(x); if (p !== null && p !== undefined) out[k] = p; }
  return Object.keys(out).length ? out : null;
}

// As Firebase does, a node whose keys are all integers, filling more than half of 0..max, reads as a list.
function render(v) {
  if (!isObject(v)) return v;
  const keys = Object.keys(v);
  const out = Object.fromEntries(keys.map((k) => [k, render(v[k])]));
  if (!keys.every((k) => /^(0|[1-9]\d{0,8})$/.test(k))) return out;
  const max = Math.max(...keys.map(Number));
  return keys.length * 2 > max + 1 ? Array.from({ length: max + 1 }, (_, i) => out[i] ?? null) : out;
}

function get(segs) {
  let node = root;
  for (const s of segs) node = isObject(node) ? node[s] : undefined;
  return node === undefined ? null : render(node);
}

function set(segs, value) {
  if (segs.length === 0) {
    root = prune(value);
  } else {
    const top = isObject(root) ? root : {};
    let node = top;
    for (const s of segs.slice(0, -1)) node = isObject(node[s]) ? node[s] : (node[s] = {});
    node[segs.at(-1)] = value;
    root = prune(top);
  }
  fs.writeFileSync(FILE, JSON.stringify(root));
}

module.exports = { get, set };
