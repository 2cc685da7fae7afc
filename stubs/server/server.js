// Stand-in for the app's own backend server, which can't be had: an in-memory Node.js replacement written only from what the app's code sends and reads.
//
// Usage: node server.js [PORT]        (or PORT=3000 node server.js; default 3000, host 127.0.0.1)
// Socket.IO 4 with allowEIO3 (the app's Java client 1.x speaks the v2 protocol), namespaces
// / /auth /communities /chat /media /messages /notifications /posts /users /tags, and plain HTTP
// routes on the same port. Everything lives in memory; admin-made things come from seed.json.
// Env: PORT, HOST, SEED_FILE, PUBLIC_URL (base of share links), LOG_EVENTS=1 (log every event).
'use strict';

const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { Server } = require('socket.io');
const { solidPng, parseMultipart, sniffType, mediaTypeOf, imageSize, sendBytes } = require('./media');

const PORT = Number(process.argv[2] || process.env.PORT || 3000);
const HOST = process.env.HOST || '127.0.0.1';
const PUBLIC_URL = process.env.PUBLIC_URL || 'https://www.service.example'; // the app's web address, which opens the app
const LOG_EVENTS = process.env.LOG_EVENTS === '1';
const SEED = JSON.parse(fs.readFileSync(process.env.SEED_FILE || path.join(__dirname, 'seed.json'), 'utf8'));
const S = Object.assign({
  appName: 'Messenger', communitiesAllowed: 5, communitiesPerReferral: 1, reportsToHide: 3,
  otpMinutes: 10, otpAttempts: 5, sessionDays: 90, upgradeText: '', upgradeCtaText: 'Share link',
}, SEED.settings);

// ---------------------------------------------------------------- basics

const now = () => new Date().toISOString();
let counter = crypto.randomInt(0xffffff);
/** 24-hex ids in the shape the app's literals use. */
function newId() {
  counter = (counter + 1) & 0xffffff;
  return Math.floor(Date.now() / 1000).toString(16).padStart(8, '0') + crypto.randomBytes(5).toString('hex') + counter.toString(16).padStart(6, '0');
}
const hashId = s => crypto.createHash('md5').update(s).digest('hex').slice(0, 24);
const make = fields => { const t = now(); return { _id: newId(), createdAt: t, updatedAt: t, ...fields }; };
const fromSeed = fields => { const t = now(); return { createdAt: t, updatedAt: t, ...fields }; };
const touch = o => { o.updatedAt = now(); return o; };
const CODE_CHARS = 'ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789';
const randomCode = n => Array.from({ length: n }, () => CODE_CHARS[crypto.randomInt(CODE_CHARS.length)]).join('');

class ApiError extends Error {
  constructor(message, extra = {}, status = 400) { super(message); this.extra = extra; this.status = status; }
}
const fail = (message, extra, status) => { throw new ApiError(message, extra, status); };
const str = v => (v === undefined || v === null) ? '' : String(v).trim();
const ids = v => (Array.isArray(v) ? v : []).map(String);
const matches = (q, ...texts) => !q || texts.some(t => t && String(t).toLowerCase().includes(q.toLowerCase()));
const bySeqDesc = (a, b) => b.seq - a.seq;
/** 1-based pages; page size from the payload. pager(p)(list) slices, pager(p).first is page 1. */
function pager(p, defaultLimit = 20) {
  const page = Math.max(1, parseInt(p.page, 10) || 1);
  const limit = Math.min(1000, Math.max(1, parseInt(p.limit, 10) || defaultLimit));
  const slice = list => list.slice((page - 1) * limit, page * limit);
  slice.first = page === 1;
  return slice;
}
const values = map => [...map.values()];

// ---------------------------------------------------------------- state

const db = {
  users: new Map(), sessions: new Map(), otps: new Map(), phones: new Map(),
  tags: new Map(), communities: new Map(), pages: new Map(), programs: new Map(), plans: new Map(),
  members: new Map(),       // `${userId}:${communityId}` -> UserCommunity
  posts: new Map(), reactions: new Map(), // `${userId}:${postId}:${type}` -> PostReaction
  media: new Map(),         // id -> { obj, data }
  dialogs: new Map(), messages: new Map(), notifications: new Map(),
  userPrograms: new Map(),  // `${userId}:${programId}` -> UserProgram
  payments: new Map(), permalinks: new Map(), // shortCode -> Permalink
  reports: [], matomo: [], seq: 0,
};
const find = (map, id, what) => (id && map.get(String(id))) || fail(`${what} not found`, {}, 404);

function loadSeed() {
  for (const u of SEED.users || []) newUser({ ...u, followedTagIds: new Set(u.followedTagIds), onboardingStatus: { nameFilled: true, userInterest: true } }); // the towns' owners and people already there
  for (const t of SEED.tags || []) {
    db.tags.set(t._id, fromSeed({ title: '', description: '', parentTagId: '', profilePicId: '', coverPicId: '', isFeatured: false, isService: false, ...t }));
  }
  for (const c of SEED.communities || []) {
    const com = fromSeed({
      name: '', intro: '', description: '', urlSlug: '', isPublic: true, isInviteOnly: false, isPrivate: false, isFree: true,
      companyId: '', locationStr: '', website: '', joinCtaText: 'Join', joinMessage: '', primaryColor: '', secondaryColor: '',
      profilePicId: '', coverPicId: '', ownerId: '', tagIds: [], adminEmails: [], universityGroup: false, ...c,
    });
    db.communities.set(com._id, com);
    const seedChat = (SEED.communityPages || []).find(pg => pg.communityId === com._id && pg.pageType === 'chat'); // e.g. with a resourcesUrl
    const chatPage = addPage({ _id: hashId('chat:' + com._id), communityId: com._id, pageType: 'chat', title: 'Chat', iconName: 'chat', displayOrder: 0, ...seedChat });
    com.mainChatDialogId = newDialog({ _id: hashId('dialog:' + com._id), kind: 'community', communityId: com._id, communityPageId: chatPage._id })._id;
    if (com.greeting) addToDialog(db.dialogs.get(com.mainChatDialogId), { fromUserId: com.ownerId, messageText: com.greeting }); // the owner's first word in the chat
    if (com.ownerId) db.members.set(`${com.ownerId}:${com._id}`, make({ userId: com.ownerId, communityId: com._id, flair: '', isAdmin: true, isOwner: true, activePaymentId: '' }));
  }
  for (const pg of SEED.communityPages || []) addPage(pg);
  for (const p of SEED.programs || []) {
    db.programs.set(p._id, fromSeed({
      userId: '', communityId: '', programType: 'course', title: '', subTitle: '', description: '', descriptionData: [], highlights: '',
      ctaText: '', offerText: '', rating: 0, currency: 'INR', originalPrice: 0, discountPrice: 0, mediaObjectId: '', coverPicId: '',
      chatConfig: {}, targetUrl: '', dialogId: '', ...p,
    }));
  }
  for (const pl of SEED.pricingPlans || []) {
    db.plans.set(pl._id, fromSeed({ communityId: '', title: '', subTitle: '', description: '', isSubscription: false, frequency: '', interval: 1,
      currency: 'INR', originalPrice: 0, discountPrice: 0, offerText: '', ctaText: '', rzpPlanId: '', ...pl }));
  }
  for (const p of SEED.posts || []) {
    db.posts.set(p._id, fromSeed({ seq: ++db.seq, communityId: '', postType: 'text', postText: '', postTitle: '', parseMode: 'text',
      mediaObjectId: '', tagIds: [], communityPageIds: [], ...p, counts: { like: 0, dislike: 0, reply: 0, share: 0, view: 0 },
      viewers: new Set(), reporters: new Set(), deleted: false }));
  }
  for (const m of SEED.media || []) {
    const w = m.width || 100, h = m.height || 100;
    const data = solidPng(w, h, m.colour || '#9E9E9E');
    db.media.set(m._id, { obj: fromSeed({ _id: m._id, originalFileName: m.originalFileName || 'image.png', mediaType: 'photo', mimeType: 'image/png', link: '',
      ogData: {}, storageDetails: { storage: 'memory' }, metaData: { width: w, height: h }, fileSize: data.length,
      sha1File: crypto.createHash('sha1').update(data).digest('hex') }), data });
  }
}
function addPage(fields) {
  const pg = fromSeed({ _id: newId(), communityId: '', pageType: 'feed', title: '', description: '', iconName: '', resourcesUrl: '',
    mediaObjectId: '', displayOrder: 0, ...fields });
  db.pages.set(pg._id, pg);
  return pg;
}

// ---------------------------------------------------------------- users, sessions, sign-in

function newUser(fields) {
  const u = make({
    email: '', googleUserId: '', phoneNumberId: '', userName: '', firstName: '', middleName: '', lastName: '', fullName: '',
    bio: '', websiteUrl: '', locationStr: '', profilePicId: '', coverPicId: '', onboardingStatus: {}, followedTagIds: new Set(),
    referrals: 0, referredBy: '', lastActiveDt: now(), lastLoginDt: '', lastLogoutDt: '', away: false, ...fields,
  });
  db.users.set(u._id, u);
  for (const m of SEED.lapsedMembers || []) { // members of a paid town whose plan has run out: no active payment
    if (u.email && m.email === u.email) db.members.set(`${u._id}:${m.communityId}`, make({ userId: u._id, communityId: m.communityId, flair: '', isAdmin: false, isOwner: false, activePaymentId: '' }));
  }
  return u;
}
const nameOf = u => (u ? [u.firstName, u.lastName].filter(Boolean).join(' ') || u.fullName : '') || '';
const allowedTowns = u => S.communitiesAllowed + u.referrals * S.communitiesPerReferral;
const isMember = (uid, cid) => !!uid && db.members.has(`${uid}:${cid}`);
const membershipsOf = uid => values(db.members).filter(m => m.userId === uid);
const membersOf = cid => values(db.members).filter(m => m.communityId === cid);

function sessionOf(hash) {
  const s = hash && db.sessions.get(String(hash));
  if (!s) return null;
  if (Date.parse(s.expiresAt) < Date.now()) { db.sessions.delete(s.sessionHash); return null; }
  return s;
}

function signIn(u, ctx, isNew, referralCode) {
  if (isNew && str(referralCode)) applyReferral(u, str(referralCode));
  u.lastLoginDt = now();
  u.away = false;
  const hs = ctx.socket.handshake;
  const s = make({
    userId: u._id, sessionHash: crypto.randomBytes(32).toString('hex'), ipAddress: hs.address || '',
    deviceDetails: str(hs.headers['user-agent']), expiresAt: new Date(Date.now() + S.sessionDays * 864e5).toISOString(), device: {},
  });
  db.sessions.set(s.sessionHash, s);
  bind(ctx.socket, u._id);
  return { user: ser.user(u, u._id), userSession: ser.session(s), isNewUser: isNew };
}

function applyReferral(u, code) {
  const link = db.permalinks.get(code);
  const referrer = link && db.users.get(link.userId);
  if (!referrer || referrer._id === u._id) return;
  referrer.referrals++;
  u.referredBy = referrer._id;
  notify(referrer._id, { type: 'referral_joined', otherUserId: u._id, title: 'A friend joined with your link',
    shortText: `Someone joined ${S.appName} with your link. You can now join up to ${allowedTowns(referrer)} towns.` });
}

function issueOtp(key, label) {
  const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
  db.otps.set(key, { code, expires: Date.now() + S.otpMinutes * 60000, tries: 0 });
  console.log(`${label}: ${code}`); // the stand-in for sending the mail / SMS
}
function checkOtp(key, otp) {
  const o = db.otps.get(key);
  if (!o || o.expires < Date.now()) { db.otps.delete(key); fail('This code has expired. Please ask for a new one.'); }
  if (str(otp) !== o.code) {
    if (++o.tries >= S.otpAttempts) db.otps.delete(key);
    fail('Invalid OTP');
  }
  db.otps.delete(key);
}

// ---------------------------------------------------------------- online status and pushes

const connUser = new Map(); // engine.io connection id -> userId (all namespaces share one connection)
let io;

function userSockets(nsp, uid) {
  return [...io.of(nsp).sockets.values()].filter(s => connUser.get(s.conn.id) === uid);
}
function isOnline(uid) {
  const u = db.users.get(uid);
  if (!u || u.away) return false;
  for (const v of connUser.values()) if (v === uid) return true;
  return false;
}
/** Users who share a direct chat with uid: the ones a status change concerns. */
function contactsOf(uid) {
  const out = new Set();
  for (const d of db.dialogs.values()) if (d.kind === 'direct' && d.userIds.includes(uid)) d.userIds.forEach(x => x !== uid && out.add(x));
  return out;
}
function withStatusPush(uid, change) {
  const before = isOnline(uid);
  change();
  const after = isOnline(uid);
  const u = db.users.get(uid);
  if (!u || before === after) return;
  if (!after) u.lastActiveDt = now();
  const payload = { userId: uid, status: after ? 'online' : 'offline', isOnline: after, lastActiveDt: u.lastActiveDt };
  for (const other of contactsOf(uid)) for (const s of userSockets('/users', other)) s.emit('receive_user_status', payload);
}
function bind(socket, uid) {
  const cid = socket.conn.id, prev = connUser.get(cid);
  if (prev === uid) return;
  if (prev) withStatusPush(prev, () => connUser.delete(cid));
  withStatusPush(uid, () => connUser.set(cid, uid));
}
function unbindConn(cid) {
  const uid = connUser.get(cid);
  if (uid) withStatusPush(uid, () => connUser.delete(cid));
}
const setAway = (u, away) => withStatusPush(u._id, () => { u.away = away; });

// ---------------------------------------------------------------- dialogs and messages

function newDialog(fields) {
  const d = make({ kind: 'direct', userIds: [], communityId: '', communityPageId: '', programId: '', messageIds: [], readSeq: {}, ...fields });
  db.dialogs.set(d._id, d);
  return d;
}
const enrolment = (uid, pid) => db.userPrograms.get(`${uid}:${pid}`);
const activeEnrolment = (uid, pid) => { const up = enrolment(uid, pid); return up && up.isActive ? up : null; };
function dialogMembers(d) {
  if (d.kind === 'direct') return d.userIds;
  if (d.kind === 'community') return membersOf(d.communityId).map(m => m.userId);
  return values(db.userPrograms).filter(up => up.programId === d.programId && up.isActive).map(up => up.userId);
}
function inDialog(d, uid) {
  if (d.kind === 'direct') return d.userIds.includes(uid);
  if (d.kind === 'community') return isMember(uid, d.communityId);
  return !!activeEnrolment(uid, d.programId);
}
function dialogFor(p, u) {
  const d = find(db.dialogs, p.dialogId, 'Chat');
  if (!inDialog(d, u._id)) fail('You are not a member of this chat', {}, 403);
  return d;
}
function programDialog(prog) {
  if (!prog.dialogId) {
    const pg = addPage({ communityId: prog.communityId, pageType: 'program_chat', title: prog.title, iconName: 'chat' });
    prog.dialogId = newDialog({ kind: 'program', programId: prog._id, communityId: prog.communityId, communityPageId: pg._id })._id;
  }
  return db.dialogs.get(prog.dialogId);
}
const liveMessages = d => d.messageIds.map(id => db.messages.get(id)).filter(m => !m.deleted);
function unreadCount(d, uid) {
  const r = d.readSeq[uid] || 0;
  return liveMessages(d).filter(m => m.seq > r && m.fromUserId !== uid && m.messageType !== 'service').length;
}
function newMessage(fields) {
  const m = make({
    seq: ++db.seq, dialogId: '', fromUserId: '', toUserId: '', refUserId: '', toCommunityPageId: '', toPostId: '',
    messageType: 'text', messageText: '', parseMode: 'text', mediaObjectId: '', messageData: {}, replyToMessageId: '',
    isSilent: false, viewCount: 0, lastEditDt: '', receivedAt: '', seenAt: '', deleted: false, reporters: new Set(), ...fields,
  });
  db.messages.set(m._id, m);
  return m;
}
function addToDialog(d, fields) {
  const m = newMessage({ dialogId: d._id, toCommunityPageId: d.communityPageId, ...fields });
  d.messageIds.push(m._id);
  touch(d);
  return m;
}
const serviceMessage = (d, text, refUserId, data = {}) =>
  addToDialog(d, { messageType: 'service', messageText: text, refUserId: refUserId || '', messageData: data, isSilent: true });

/** receive_new_message to every other member's /chat sockets; the app acks each one. */
function deliver(d, m, senderId) {
  const payload = { dialogId: d._id, message: ser.message(m) };
  for (const uid of dialogMembers(d)) {
    if (uid === senderId) continue;
    for (const s of userSockets('/chat', uid)) s.emit('receive_new_message', payload, () => { if (!m.receivedAt) m.receivedAt = now(); });
  }
}
function setRead(d, uid) {
  const ms = liveMessages(d);
  d.readSeq[uid] = Math.max(d.readSeq[uid] || 0, ms.length ? ms[ms.length - 1].seq : 0, 0);
  if (d.kind === 'direct') for (const m of ms) if (m.fromUserId !== uid && !m.seenAt) m.seenAt = now();
}

// ---------------------------------------------------------------- posts, reactions, notifications, links

function visible(p, uid) {
  if (!p || p.deleted) return false;
  if (p.userId !== uid && (p.reporters.has(uid) || p.reporters.size >= S.reportsToHide)) return false;
  const c = p.communityId && db.communities.get(p.communityId);
  return !(c && c.isPrivate && !isMember(uid, c._id));
}
const postScore = p => Math.round(p.counts.like * 2 - p.counts.dislike + p.counts.reply * 3 + p.counts.share * 2 + p.counts.view * 0.1);
const livePostsOf = uid => values(db.posts).filter(p => p.userId === uid && !p.deleted);
const userScore = uid => livePostsOf(uid).reduce((sum, p) => sum + postScore(p), 0);
function visiblePost(id, u) {
  const p = find(db.posts, id, 'Post');
  if (!visible(p, u && u._id)) fail('Post not found', {}, 404);
  return p;
}
function reactionsFor(uid, posts) {
  const out = [];
  for (const p of posts) for (const t of ['like', 'dislike']) { const r = db.reactions.get(`${uid}:${p._id}:${t}`); if (r) out.push(ser.reaction(r)); }
  return out;
}
function notify(userId, fields) {
  if (!userId || userId === fields.otherUserId) return null;
  const n = make({ userId, otherUserId: '', communityId: '', postId: '', programId: '', chatDialogId: '', type: 'general', title: '',
    shortText: '', fullText: '', targetUrl: '', isDelivered: false, isRead: false, isOngoing: false, deliveredAt: '', readAt: '', endsAt: '', seq: ++db.seq, ...fields });
  db.notifications.set(n._id, n);
  return n;
}
const unreadNotifications = uid => values(db.notifications).filter(n => n.userId === uid && !n.isRead).length;

/** One permalink per owner and target, made on first share. */
function permalinkFor(ownerId, linkType, targetKey, targetId) {
  for (const pl of db.permalinks.values()) {
    if (pl.userId === ownerId && pl.linkType === linkType && (!targetKey || pl[targetKey] === targetId)) return pl;
  }
  let code;
  do code = randomCode(7); while (db.permalinks.has(code));
  const pl = make({ shortCode: code, linkType, userId: ownerId, postId: '', programId: '', communityId: '', visits: 0 });
  if (targetKey) pl[targetKey] = targetId;
  db.permalinks.set(code, pl);
  return pl;
}
const linkOf = (pl, base) => `${base}/l/${pl.shortCode}`;

// ---------------------------------------------------------------- communities and programs

function getCommunity(id) { return find(db.communities, id, 'Town'); }
function suggestedTowns(u, list = values(db.communities)) {
  const followed = u ? u.followedTagIds : new Set();
  const overlap = c => c.tagIds.filter(t => followed.has(t)).length;
  return list.filter(c => !c.isPrivate && !isMember(u && u._id, c._id))
    .sort((a, b) => overlap(b) - overlap(a) || membersOf(b._id).length - membersOf(a._id).length || a.name.localeCompare(b.name));
}
function joinTown(u, c, paid = false) {
  const key = `${u._id}:${c._id}`;
  if (db.members.has(key)) return db.members.get(key);
  if (!paid) {
    if (!c.isFree) fail(`${c.name} needs a paid plan. Choose a plan to join.`, { paymentRequired: true });
    if (membershipsOf(u._id).length >= allowedTowns(u)) {
      fail(`You can join up to ${allowedTowns(u)} towns. Invite friends to raise your limit.`, { limitError: true });
    }
  }
  const uc = make({ userId: u._id, communityId: c._id, flair: '', isAdmin: c.adminEmails.includes(u.email), isOwner: c.ownerId === u._id, activePaymentId: '' });
  db.members.set(key, uc);
  const d = db.dialogs.get(c.mainChatDialogId);
  d.readSeq[u._id] = db.seq; // earlier chat history is not unread for a new member
  serviceMessage(d, `${nameOf(u) || 'A new member'} joined the town`, u._id); // the app reads any eventType as a program enrolment
  return uc;
}
const townsWithMemberships = (u, list) => ({
  communities: list.map(ser.community),
  userCommunities: list.filter(c => isMember(u._id, c._id)).map(c => ser.userCommunity(db.members.get(`${u._id}:${c._id}`))),
});
const isFreeProgram = p => !(Number(p.discountPrice) > 0);
function enrol(u, prog) {
  const key = `${u._id}:${prog._id}`;
  let up = db.userPrograms.get(key);
  if (!up) {
    up = make({ userId: u._id, programId: prog._id, rzpOrderCreated: false, rzpOrderData: null, rzpPaymentSuccess: false,
      rzpPaymentData: '', isActive: false, failures: [] });
    db.userPrograms.set(key, up);
  }
  return up;
}
function activate(up, u, prog) {
  if (up.isActive) return;
  up.isActive = true;
  touch(up);
  const d = programDialog(prog);
  d.readSeq[u._id] = db.seq;
  serviceMessage(d, `${u.firstName || 'Someone'} enrolled for this program`, u._id, { eventType: 'program_joined' });
}
const programsWithEnrolments = (u, list) => ({
  programs: list.map(ser.program),
  userPrograms: list.map(p => enrolment(u._id, p._id)).filter(Boolean).map(up => ser.userProgram(up)),
});

// ---------------------------------------------------------------- serialisation (shapes as utils/JSONUtils.java parses them)

const mediaOf = id => { const m = id && db.media.get(id); return m ? { ...m.obj } : undefined; };
const tagFollowers = tid => values(db.users).filter(u => u.followedTagIds.has(tid));
const ser = {
  session: s => ({ _id: s._id, userId: s.userId, sessionHash: s.sessionHash, ipAddress: s.ipAddress, deviceDetails: s.deviceDetails,
    expiresAt: s.expiresAt, createdAt: s.createdAt, updatedAt: s.updatedAt }),
  phone: (ph, own) => ph && ({ _id: ph._id, countryCode: ph.countryCode, phoneNumber: own ? ph.phoneNumber : '', isVerified: ph.isVerified,
    lastLoginAttemptDt: ph.lastLoginAttemptDt, createdAt: ph.createdAt, updatedAt: ph.updatedAt }),
  user(u, viewerId) {
    if (!u) return undefined;
    const own = u._id === viewerId, name = nameOf(u);
    return {
      _id: u._id, phoneNumberId: own ? u.phoneNumberId : '', phoneNumber: own ? ser.phone(db.phones.get(u.phoneNumberId), true) : undefined,
      userName: u.userName, email: own ? u.email : '', firstName: u.firstName, middleName: u.middleName, lastName: u.lastName,
      fullName: name, displayName: name, bio: u.bio, websiteUrl: u.websiteUrl, locationStr: u.locationStr, score: userScore(u._id),
      numCommunitiesJoined: membershipsOf(u._id).length, numCommunitiesAllowed: allowedTowns(u),
      profilePicId: u.profilePicId, coverPicId: u.coverPicId, profilePic: mediaOf(u.profilePicId), coverPic: mediaOf(u.coverPicId),
      isProfileReady: !!u.firstName, onboardingStatus: { ...u.onboardingStatus }, isOnline: isOnline(u._id),
      lastActiveDt: u.lastActiveDt, lastLoginDt: u.lastLoginDt, lastLogoutDt: u.lastLogoutDt, createdAt: u.createdAt, updatedAt: u.updatedAt,
    };
  },
  tag(t, withParent = true) {
    if (!t) return undefined;
    const followers = tagFollowers(t._id).length;
    return {
      _id: t._id, title: t.title, description: t.description, parentTagId: t.parentTagId,
      parentTag: withParent && t.parentTagId ? ser.tag(db.tags.get(t.parentTagId), false) : undefined,
      profilePicId: t.profilePicId, profilePic: mediaOf(t.profilePicId), coverPicId: t.coverPicId, coverPic: mediaOf(t.coverPicId),
      isFeatured: !!t.isFeatured, isService: !!t.isService, membersCount: followers,
      score: followers + values(db.posts).filter(p => !p.deleted && p.tagIds.includes(t._id)).length, createdAt: t.createdAt, updatedAt: t.updatedAt,
    };
  },
  community(c) {
    if (!c) return undefined;
    return {
      _id: c._id, name: c.name, intro: c.intro, description: c.description, urlSlug: c.urlSlug, isPublic: !!c.isPublic,
      isInviteOnly: !!c.isInviteOnly, isPrivate: !!c.isPrivate, isFree: !!c.isFree, membersCount: membersOf(c._id).length,
      companyId: c.companyId, locationStr: c.locationStr, website: c.website, joinCtaText: c.joinCtaText, joinMessage: c.joinMessage,
      primaryColor: c.primaryColor, secondaryColor: c.secondaryColor,
      tagIds: [...c.tagIds], tags: c.tagIds.map(id => db.tags.get(id)).filter(Boolean).map(t => ser.tag(t, false)), // both always arrays
      profilePicId: c.profilePicId, coverPicId: c.coverPicId, profilePic: mediaOf(c.profilePicId), coverPic: mediaOf(c.coverPicId),
      ownerId: c.ownerId, owner: c.ownerId ? ser.user(db.users.get(c.ownerId)) : undefined, mainChatDialogId: c.mainChatDialogId,
      createdAt: c.createdAt, updatedAt: c.updatedAt,
    };
  },
  page: pg => pg && ({
    _id: pg._id, communityId: pg.communityId, community: ser.community(db.communities.get(pg.communityId)), pageType: pg.pageType,
    title: pg.title, description: pg.description, iconName: pg.iconName, resourcesUrl: pg.resourcesUrl, mediaObjectId: pg.mediaObjectId,
    mediaObject: mediaOf(pg.mediaObjectId), displayOrder: pg.displayOrder, membersCount: membersOf(pg.communityId).length,
    createdAt: pg.createdAt, updatedAt: pg.updatedAt,
  }),
  post: p => p && ({
    _id: p._id, userId: p.userId, user: ser.user(db.users.get(p.userId)), communityId: p.communityId,
    community: ser.community(db.communities.get(p.communityId)), postType: p.postType, postText: p.postText, parseMode: p.parseMode,
    postTitle: p.postTitle, mediaObjectId: p.mediaObjectId, mediaObject: mediaOf(p.mediaObjectId), reactionCounts: { ...p.counts },
    viewCount: p.counts.view, score: postScore(p), tagIds: [...p.tagIds], // tags must always be an array
    tags: p.tagIds.map(id => db.tags.get(id)).filter(Boolean).map(t => ser.tag(t, false)), communityPageIds: [...p.communityPageIds],
    createdAt: p.createdAt, updatedAt: p.updatedAt,
  }),
  reaction: r => ({ _id: r._id, userId: r.userId, postId: r.postId, reactionType: r.reactionType, score: 1, createdAt: r.createdAt, updatedAt: r.updatedAt }),
  message(m, depth = 1) {
    if (!m) return undefined;
    const reply = depth > 0 && m.replyToMessageId ? db.messages.get(m.replyToMessageId) : null;
    return {
      _id: m._id, dialogId: m.dialogId, fromUserId: m.fromUserId, fromUser: ser.user(db.users.get(m.fromUserId)),
      toUserId: m.toUserId, toUser: ser.user(db.users.get(m.toUserId)), refUserId: m.refUserId, refUser: ser.user(db.users.get(m.refUserId)),
      toCommunityPageId: m.toCommunityPageId, toPostId: m.toPostId, messageData: { ...m.messageData }, messageType: m.messageType,
      messageText: m.messageText, parseMode: m.parseMode, mediaObjectId: m.mediaObjectId, mediaObject: mediaOf(m.mediaObjectId),
      forwardDetails: {}, messageEntities: {}, replyToMessageId: m.replyToMessageId,
      replyToMessage: reply && !reply.deleted ? ser.message(reply, depth - 1) : undefined, isSilent: m.isSilent, viewCount: m.viewCount,
      lastEditDt: m.lastEditDt, receivedAt: m.receivedAt, seenAt: m.seenAt, createdAt: m.createdAt, updatedAt: m.updatedAt,
    };
  },
  dialog(d, uid) {
    if (!d) return undefined;
    const ms = liveMessages(d), read = d.readSeq[uid] || 0, unread = unreadCount(d, uid);
    const top = ms[ms.length - 1];
    const lastRead = ms.filter(m => m.seq <= read).pop(), lastSent = ms.filter(m => m.fromUserId === uid).pop();
    const otherId = d.kind === 'direct' ? (d.userIds.find(x => x !== uid) || '') : '';
    return {
      _id: d._id, userId: uid, user: ser.user(db.users.get(uid), uid), isUserDirectMessage: d.kind === 'direct', isCommunityPage: d.kind !== 'direct',
      isPost: false, otherUserId: otherId, otherUser: ser.user(db.users.get(otherId)), communityPageId: d.communityPageId,
      communityPage: ser.page(db.pages.get(d.communityPageId)), communityId: d.communityId, programId: d.programId, postId: '',
      isUnread: unread > 0, unreadCount: unread, topMessageId: top ? top._id : '', topMessage: ser.message(top),
      lastReadMessageId: lastRead ? lastRead._id : '', lastReadMessage: ser.message(lastRead),
      lastSentMessageId: lastSent ? lastSent._id : '', lastSentMessage: ser.message(lastSent), createdAt: d.createdAt, updatedAt: d.updatedAt,
    };
  },
  notification(n) {
    const post = db.posts.get(n.postId);
    return {
      _id: n._id, userId: n.userId, otherUserId: n.otherUserId, otherUser: ser.user(db.users.get(n.otherUserId)),
      communityId: n.communityId, community: ser.community(db.communities.get(n.communityId)),
      postId: n.postId, post: visible(post, n.userId) ? ser.post(post) : undefined,
      programId: n.programId, program: ser.program(db.programs.get(n.programId)),
      chatDialogId: n.chatDialogId, chatDialog: ser.dialog(db.dialogs.get(n.chatDialogId), n.userId),
      type: n.type, title: n.title, shortText: n.shortText, fullText: n.fullText, targetUrl: n.targetUrl, isDelivered: n.isDelivered,
      isRead: n.isRead, isOngoing: n.isOngoing, deliveredAt: n.deliveredAt, readAt: n.readAt, endsAt: n.endsAt, createdAt: n.createdAt, updatedAt: n.updatedAt,
    };
  },
  program(p) {
    if (!p) return undefined;
    const { dialogId, ...rest } = p;
    return { ...rest, highlights: String(p.highlights), // a string, not the HighLights[] shape
      descriptionData: p.descriptionData.length ? p.descriptionData : undefined, // absent, not empty: the app opens the first section
      chatConfig: p.chatConfig.enabled ? { ...p.chatConfig, communityPage: programDialog(p).communityPageId } : p.chatConfig, // the app shows "Open chat" when communityPage is set
      community: ser.community(db.communities.get(p.communityId)), mediaObject: mediaOf(p.mediaObjectId), coverPic: mediaOf(p.coverPicId),
      membersCount: values(db.userPrograms).filter(up => up.programId === p._id && up.isActive).length,
      isFree: isFreeProgram(p), score: p.rating, chatDialogId: dialogId };
  },
  userProgram: (up, withProgram = false) => ({
    _id: up._id, userId: up.userId, programId: up.programId, program: withProgram ? ser.program(db.programs.get(up.programId)) : undefined,
    rzpOrderCreated: up.rzpOrderCreated, rzpOrderData: up.rzpOrderData || undefined, rzpPaymentSuccess: up.rzpPaymentSuccess,
    rzpPaymentData: up.rzpPaymentData, // a string here (an object in UserCommunityPayment)
    isActive: up.isActive, createdAt: up.createdAt, updatedAt: up.updatedAt,
  }),
  userCommunity(uc, full = false) {
    if (!uc) return undefined;
    const c = db.communities.get(uc.communityId);
    return {
      _id: uc._id, userId: uc.userId, user: full ? ser.user(db.users.get(uc.userId), uc.userId) : undefined, communityId: uc.communityId,
      community: full ? ser.community(c) : undefined, mainChatDialogId: c.mainChatDialogId,
      mainChatDialog: full ? ser.dialog(db.dialogs.get(c.mainChatDialogId), uc.userId) : undefined, flair: uc.flair,
      isAdmin: !!uc.isAdmin, isOwner: !!uc.isOwner, hasActivePayment: !!uc.activePaymentId, // hasActivePayment is required
      createdAt: uc.createdAt, updatedAt: uc.updatedAt,
    };
  },
  plan: pl => pl && ({ ...pl, community: undefined }),
  payment: pay => ({
    _id: pay._id, userId: pay.userId, communityId: pay.communityId, pricingPlanId: pay.pricingPlanId, pricingPlan: ser.plan(db.plans.get(pay.pricingPlanId)),
    rzpOrderCreated: pay.rzpOrderCreated, rzpOrderData: pay.rzpOrderData || undefined, rzpPlanId: pay.rzpPlanId,
    rzpSubscriptionCreated: pay.rzpSubscriptionCreated, rzpSubscriptionData: pay.rzpSubscriptionData || undefined,
    rzpPaymentSuccess: pay.rzpPaymentSuccess, rzpPaymentData: pay.rzpPaymentData, createdAt: pay.createdAt, updatedAt: pay.updatedAt,
  }),
  permalink(pl, base) {
    const post = db.posts.get(pl.postId);
    return {
      _id: pl._id, shortCode: pl.shortCode, link: linkOf(pl, base), linkType: pl.linkType,
      user: pl.linkType === 'referral' ? ser.user(db.users.get(pl.userId)) : undefined, // the app routes post, program, community, referral, user
      post: post && !post.deleted ? ser.post(post) : undefined, program: ser.program(db.programs.get(pl.programId)),
      community: ser.community(db.communities.get(pl.communityId)), createdAt: pl.createdAt, updatedAt: pl.updatedAt,
    };
  },
};

// ---------------------------------------------------------------- socket routes

const routes = {};
/** Registers a handler; it returns the reply payload (merged next to success:true) or throws via fail(). */
function on(ns, event, fn, opts = {}) { (routes[ns] = routes[ns] || {})[event] = { fn, open: !!opts.open }; }

// /auth ------------------------------------------------------------

on('auth', 'get_user_info', (p, { u, session }) => {
  setAway(u, false);
  return { user: ser.user(u, u._id), userSession: ser.session(session) };
});
on('auth', 'user_logout', (p, { u, session, socket }) => {
  db.sessions.delete(session.sessionHash);
  u.lastLogoutDt = now();
  unbindConn(socket.conn.id);
  return {};
});
on('auth', 'request_otp', (p) => {
  const number = str(p.phoneNumber).replace(/[\s()-]/g, '');
  if (!/^\+?\d{6,15}$/.test(number)) fail('Please enter a valid phone number');
  let ph = values(db.phones).find(x => x.phoneNumber === number);
  if (!ph) { ph = make({ countryCode: '', phoneNumber: number, isVerified: false, lastLoginAttemptDt: '' }); db.phones.set(ph._id, ph); }
  ph.lastLoginAttemptDt = now();
  issueOtp(`phone:${ph._id}`, `SMS OTP for ${number}`);
  return { otpSent: true, phoneNumberId: ph._id, phoneNumber: ser.phone(ph, true) };
}, { open: true });
on('auth', 'verify_otp', (p, ctx) => {
  const ph = find(db.phones, p.phoneNumberId, 'Phone number');
  checkOtp(`phone:${ph._id}`, p.otp);
  ph.isVerified = true;
  touch(ph);
  const found = values(db.users).find(x => x.phoneNumberId === ph._id);
  return signIn(found || newUser({ phoneNumberId: ph._id }), ctx, !found, p.referralCode);
}, { open: true });
on('auth', 'request_email_otp', (p) => {
  const email = str(p.email).toLowerCase();
  if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email)) fail('Please enter a valid email address');
  issueOtp(`email:${email}`, `email OTP for ${email}`);
  return { otpSent: true };
}, { open: true });
on('auth', 'verify_email_otp', (p, ctx) => {
  const email = str(p.email).toLowerCase();
  if (!email) fail('Please enter your email address');
  checkOtp(`email:${email}`, p.otp);
  const found = values(db.users).find(x => x.email === email);
  return signIn(found || newUser({ email }), ctx, !found, p.referralCode);
}, { open: true });
on('auth', 'verify_google_login', (p, ctx) => {
  // Stand-in: the idToken cannot be checked here, so the account named in the payload is trusted.
  const email = str(p.email).toLowerCase(), gid = str(p.googleUserId);
  if (!email || !gid) fail('Google sign-in did not return an account');
  let u = values(db.users).find(x => x.googleUserId === gid) || values(db.users).find(x => x.email === email);
  const isNew = !u;
  if (!u) {
    const words = str(p.fullName).split(/\s+/).filter(Boolean);
    const firstName = str(p.firstName) || words[0] || '', lastName = str(p.firstName) ? str(p.lastName) : words.slice(1).join(' ');
    u = newUser({ email, firstName, lastName });
    if (firstName) u.onboardingStatus.nameFilled = true;
  }
  u.googleUserId = gid;
  return signIn(u, ctx, isNew, p.referralCode);
}, { open: true });
on('auth', 'save_device_token', (p, { session }) => {
  session.device = { deviceToken: str(p.deviceToken), deviceManufacturer: str(p.deviceManufacturer), deviceModel: str(p.deviceModel),
    androidVersion: str(p.androidVersion), appVersion: str(p.appVersion) };
  session.deviceDetails = [p.deviceManufacturer, p.deviceModel, p.androidVersion && `Android ${p.androidVersion}`, p.appVersion].filter(Boolean).join(' ');
  touch(session);
  return {};
});
on('auth', 'get_version_details', () => ({ versionInfo: SEED.versionInfo || { info: {} } }), { open: true });

// /users -----------------------------------------------------------

on('users', 'save_user_profile', (p, { u }) => {
  if (p.firstName !== undefined) {
    if (!str(p.firstName)) fail('Please enter your first name');
    u.firstName = str(p.firstName).slice(0, 60);
  }
  if (p.lastName !== undefined) u.lastName = str(p.lastName).slice(0, 60);
  if (p.bio !== undefined) u.bio = str(p.bio).slice(0, 500);
  if (p.profilePicId !== undefined) {
    const m = db.media.get(str(p.profilePicId));
    if (!m || m.obj.mediaType !== 'photo') fail('Profile picture must be an uploaded image');
    u.profilePicId = m.obj._id;
  }
  touch(u);
  return { user: ser.user(u, u._id) };
});
on('users', 'save_onboarding_status', (p, { u }) => {
  const stage = str(p.stage);
  if (!stage) fail('stage is required');
  u.onboardingStatus[stage] = p.isComplete === true || p.isComplete === 'true'; // the app counts only JSON true
  touch(u);
  return { user: ser.user(u, u._id) };
});
on('users', 'get_user_by_id', (p, { u }) => ({ user: ser.user(find(db.users, p.userId, 'User'), u._id) }));
on('users', 'search_users', (p, { u }) => {
  const q = str(p.query);
  const list = values(db.users).filter(x => nameOf(x) && matches(q, nameOf(x), x.userName)).sort((a, b) => nameOf(a).localeCompare(nameOf(b)));
  return { users: pager(p)(list).map(x => ser.user(x, u._id)) };
});
on('users', 'set_user_online_status', (p, { u }) => {
  const status = str(p.status) === 'online' ? 'online' : 'offline';
  setAway(u, status !== 'online');
  return { status };
});
on('users', 'get_user_online_status', (p) => {
  const statusOf = uid => {
    const x = db.users.get(uid), online = isOnline(uid);
    return { userId: uid, status: online ? 'online' : 'offline', isOnline: online, lastActiveDt: x ? x.lastActiveDt : '' };
  };
  if (Array.isArray(p.userIds)) return { userStatus: ids(p.userIds).filter(id => db.users.has(id)).map(statusOf) };
  const { userId, ...rest } = statusOf(find(db.users, p.userId, 'User')._id);
  return { userId, ...rest };
});
on('users', 'get_referral_link', (p, { u, base }) => {
  const pl = permalinkFor(u._id, 'referral');
  return {
    permalink: ser.permalink(pl, base), sharerText: `Join me on ${S.appName}: ${linkOf(pl, base)}`,
    upgradeText: S.upgradeText || `Each friend who joins with your link lets you join ${S.communitiesPerReferral} more towns.`,
    upgradeCtaText: S.upgradeCtaText, numCommunitiesAllowed: allowedTowns(u), referrals: u.referrals,
  };
});
function tagScores(uid) {
  const scores = new Map([...db.users.get(uid).followedTagIds].map(t => [t, 0])); // the app's profile reads a first score for every user
  for (const p of livePostsOf(uid)) for (const t of p.tagIds) scores.set(t, (scores.get(t) || 0) + postScore(p));
  return scores;
}
function scoreEntry(uid, tagId, score) {
  const higher = values(db.users).filter(x => x._id !== uid && (tagScores(x._id).get(tagId) || 0) > score).length;
  return { _id: hashId(`score:${uid}:${tagId}`), userId: uid, user: ser.user(db.users.get(uid)), tagId, tag: ser.tag(db.tags.get(tagId), false),
    rank: higher + 1, score, createdAt: now(), updatedAt: now() };
}
on('users', 'get_user_scores', (p) => {
  const target = find(db.users, p.userId, 'User');
  const scores = [...tagScores(target._id)].filter(([t]) => db.tags.has(t)).sort((a, b) => b[1] - a[1]);
  for (const t of target.followedTagIds) if (db.tags.has(t) && !scores.some(([x]) => x === t)) scores.push([t, 0]); // followed tags score 0 until posted in
  return { userScores: scores.map(([t, s]) => scoreEntry(target._id, t, s)) };
});

// /communities -----------------------------------------------------

const listable = (c, u) => !c.isPrivate || isMember(u._id, c._id);
on('communities', 'search_communities', (p, { u }) => {
  const q = str(p.query);
  const list = values(db.communities).filter(c => listable(c, u) && matches(q, c.name, c.intro, c.description, c.locationStr));
  return townsWithMemberships(u, pager(p)(list.sort((a, b) => a.name.localeCompare(b.name))));
});
on('communities', 'search_communities_v2', (p, { u }) => {
  const filterBy = str(p.filterBy) || 'suggested', q = str(p.query), tagIds = ids(p.tagIds);
  let list = values(db.communities);
  if (filterBy === 'joined') list = list.filter(c => isMember(u._id, c._id));
  else if (filterBy === 'suggested') list = suggestedTowns(u, list);
  else list = list.filter(c => listable(c, u) && c.tagIds.includes(filterBy)); // a chip: the tag's id
  if (tagIds.length) list = list.filter(c => c.tagIds.some(t => tagIds.includes(t)));
  list = list.filter(c => matches(q, c.name, c.intro, c.description, c.locationStr));
  return townsWithMemberships(u, pager(p)(list));
});
on('communities', 'get_user_communities', (p, { u }) => {
  const q = str(p.query);
  const list = membershipsOf(u._id).sort((a, b) => b.createdAt.localeCompare(a.createdAt))
    .map(m => db.communities.get(m.communityId)).filter(c => matches(q, c.name, c.intro));
  return townsWithMemberships(u, pager(p)(list));
});
on('communities', 'join_community', (p, { u }) => {
  const uc = joinTown(u, getCommunity(p.communityId));
  return { userCommunity: ser.userCommunity(uc, true) };
});
on('communities', 'join_communities', (p, { u }) => {
  const joined = [], skipped = [];
  for (const id of ids(p.communityIds)) {
    const c = db.communities.get(id);
    try {
      if (!c) fail('Town not found');
      joined.push(joinTown(u, c));
    } catch (e) {
      if (!(e instanceof ApiError)) throw e;
      skipped.push({ communityId: id, error: e.message });
    }
  }
  if (!joined.length && skipped.length) fail(skipped[0].error, { skipped });
  return { userCommunities: joined.map(uc => ser.userCommunity(uc)), skipped };
});
on('communities', 'get_community_members', (p, { u }) => {
  const c = getCommunity(p.communityId), q = str(p.query);
  if (c.isPrivate && !isMember(u._id, c._id)) fail('Only members can see who is in this town', {}, 403);
  const list = membersOf(c._id).filter(m => (p.isAdmin === true ? m.isAdmin || m.isOwner : true) && matches(q, nameOf(db.users.get(m.userId))))
    .sort((a, b) => (b.isOwner - a.isOwner) || (b.isAdmin - a.isAdmin) || a.createdAt.localeCompare(b.createdAt));
  const pageList = pager(p, 10)(list);
  return { users: pageList.map(m => ser.user(db.users.get(m.userId), u._id)), userCommunities: pageList.map(m => ser.userCommunity(m)) };
});
on('communities', 'get_community_details', (p, { u }) => {
  const slug = str(p.urlSlug);
  const c = str(p.communityId) ? getCommunity(p.communityId) : values(db.communities).find(x => slug && x.urlSlug === slug) || fail('Town not found', {}, 404);
  return { community: ser.community(c), userCommunity: ser.userCommunity(db.members.get(`${u._id}:${c._id}`), true) };
});
on('communities', 'get_community_pages', (p) => {
  const c = getCommunity(p.communityId), type = str(p.pageType);
  const list = values(db.pages).filter(pg => pg.communityId === c._id && (type ? pg.pageType === type : pg.pageType === 'feed'))
    .sort((a, b) => a.displayOrder - b.displayOrder || a.title.localeCompare(b.title));
  return { communityPages: pager(p, 999)(list).map(ser.page) };
});
on('communities', 'invite_to_community', (p, { u, base }) => {
  const c = getCommunity(p.communityId);
  const pl = permalinkFor(u._id, 'community', 'communityId', c._id);
  return { permalink: ser.permalink(pl, base), sharerText: `Join ${c.name} on ${S.appName}: ${linkOf(pl, base)}` };
});
on('communities', 'create_program_order', (p, { u }) => {
  const prog = find(db.programs, p.programId, 'Program');
  if (isFreeProgram(prog)) fail('This program is free; join it directly');
  const up = enrol(u, prog);
  if (up.isActive) fail('You are already enrolled in this program');
  up.rzpOrderCreated = true; // stand-in order: no payment provider is called
  up.rzpOrderData = { id: `order_${randomCode(14)}`, entity: 'order', amount: Math.round(prog.discountPrice * 100), currency: prog.currency,
    receipt: up._id, status: 'created' };
  touch(up);
  return { userProgram: ser.userProgram(up, true) };
});
function programOrder(u, orderId) {
  const up = values(db.userPrograms).find(x => x.userId === u._id && x.rzpOrderData && x.rzpOrderData.id === str(orderId));
  return up || fail('Unknown order');
}
on('communities', 'verify_program_payment', (p, { u }) => {
  const up = programOrder(u, p.rzpOrderId);
  if (!str(p.rzpPaymentId)) fail('Payment id is missing');
  up.rzpPaymentSuccess = true;
  up.rzpOrderData.status = 'paid';
  up.rzpPaymentData = JSON.stringify({ paymentId: str(p.rzpPaymentId), orderId: up.rzpOrderData.id, signature: str(p.rzpSignature) });
  activate(up, u, db.programs.get(up.programId));
  return { userProgram: ser.userProgram(up, true) };
});
on('communities', 'program_payment_failed', (p, { u }) => {
  const up = programOrder(u, p.rzpOrderId);
  up.failures.push(now());
  if (!up.isActive) up.rzpOrderData.status = 'attempted';
  touch(up);
  return { userProgram: ser.userProgram(up) };
});
on('communities', 'join_university_groups_from_tg', (p, { u }) => {
  const phone = str(p.phoneNumberStr).replace(/[\s()-]/g, '');
  if (!/^\+?\d{6,15}$/.test(phone)) fail('Please enter a valid phone number');
  u.universityPhone = phone;
  // Stand-in: no chat service to ask which groups the number is in, so the seed's university towns are joined.
  const joined = values(db.communities).filter(c => c.universityGroup).map(c => { try { return joinTown(u, c); } catch (e) { return null; } }).filter(Boolean);
  if (joined.length) u.onboardingStatus.joinUniversityGroupsComplete = true;
  return { added: joined.length > 0, userCommunities: joined.map(uc => ser.userCommunity(uc)) };
});
on('communities', 'join_free_program', (p, { u }) => {
  const prog = find(db.programs, p.programId, 'Program');
  if (!isFreeProgram(prog)) fail('This program is paid; please complete the payment');
  const up = enrol(u, prog);
  up.rzpPaymentSuccess = true; // the app reads this flag as "enrolled"
  activate(up, u, prog);
  return { userProgram: ser.userProgram(up, true) };
});
on('communities', 'get_user_community', (p, { u }) => {
  const c = getCommunity(p.communityId);
  return { userCommunity: ser.userCommunity(db.members.get(`${u._id}:${c._id}`), true) };
});
on('communities', 'get_pricing_plans', (p) => {
  const c = getCommunity(p.communityId);
  return { pricingPlans: values(db.plans).filter(pl => pl.communityId === c._id).map(ser.plan) };
});
on('communities', 'create_community_order', (p, { u }) => {
  const c = getCommunity(p.communityId), plan = find(db.plans, p.pricingPlanId, 'Pricing plan');
  if (plan.communityId !== c._id) fail('This plan is not for this town');
  const pay = make({ userId: u._id, communityId: c._id, pricingPlanId: plan._id, rzpPlanId: plan.rzpPlanId, rzpOrderCreated: false, rzpOrderData: null,
    rzpSubscriptionCreated: false, rzpSubscriptionData: null, rzpPaymentSuccess: false, rzpPaymentData: {} });
  if (plan.isSubscription) {
    pay.rzpSubscriptionCreated = true;
    pay.rzpSubscriptionData = { id: `sub_${randomCode(14)}`, plan_id: plan.rzpPlanId, status: 'created' };
  } else {
    pay.rzpOrderCreated = true;
    pay.rzpOrderData = { id: `order_${randomCode(14)}`, amount: Math.round(plan.discountPrice * 100), currency: plan.currency, status: 'created' };
  }
  db.payments.set(pay._id, pay);
  return { userCommunityPayment: ser.payment(pay) };
});
on('communities', 'verify_community_payment', (p, { u }) => {
  const orderId = str(p.rzpOrderId), subId = str(p.rzpSubscriptionId);
  const pay = values(db.payments).find(x => x.userId === u._id && x.communityId === str(p.communityId) && x.pricingPlanId === str(p.pricingPlanId) &&
    ((orderId && x.rzpOrderData && x.rzpOrderData.id === orderId) || (subId && x.rzpSubscriptionData && x.rzpSubscriptionData.id === subId)));
  if (!pay) fail('Unknown order');
  if (!str(p.rzpPaymentId)) fail('Payment id is missing');
  pay.rzpPaymentSuccess = true;
  pay.rzpPaymentData = { paymentId: str(p.rzpPaymentId), orderId, subscriptionId: subId, signature: str(p.rzpSignature) };
  (pay.rzpOrderData || pay.rzpSubscriptionData).status = pay.rzpOrderData ? 'paid' : 'active';
  touch(pay);
  const uc = joinTown(u, getCommunity(pay.communityId), true);
  uc.activePaymentId = pay._id;
  return { userCommunityPayment: ser.payment(pay), userCommunity: ser.userCommunity(uc, true) };
});
on('communities', 'leave_community', (p, { u }) => {
  const c = getCommunity(p.communityId), key = `${u._id}:${c._id}`;
  if (!db.members.has(key)) fail('You are not a member of this town');
  db.members.delete(key);
  return { community: ser.community(c) };
});
on('communities', 'search_tags', (p) => {
  const q = str(p.query), townCount = t => values(db.communities).filter(c => !c.isPrivate && c.tagIds.includes(t._id)).length;
  const list = values(db.tags).filter(t => townCount(t) > 0 && matches(q, t.title)).sort((a, b) => townCount(b) - townCount(a) || a.title.localeCompare(b.title));
  return { tags: pager(p, 10)(list).map(t => ser.tag(t)) };
});
on('communities', 'get_suggested_towns', (p, { u }) => ({ communities: pager(p, 20)(suggestedTowns(u)).map(ser.community) }));
on('communities', 'suggest_global', (p, { u }) => { // sent without sessionHash: the socket's signed-in user, if any
  const q = str(p.query), pg = pager(p, 10), uid = u && u._id;
  const posts = pg(values(db.posts).filter(x => visible(x, uid) && matches(q, x.postTitle, x.postText)).sort(bySeqDesc));
  return {
    posts: posts.map(ser.post),
    communities: pg(values(db.communities).filter(c => (!c.isPrivate || isMember(uid, c._id)) && matches(q, c.name, c.intro, c.description))).map(ser.community),
    people: pg(values(db.users).filter(x => nameOf(x) && matches(q, nameOf(x), x.userName))).map(x => ser.user(x, uid)),
    tags: pg(values(db.tags).filter(t => matches(q, t.title, t.description))).map(t => ser.tag(t)),
    userReactions: uid ? reactionsFor(uid, posts) : [],
  };
}, { open: true });

// /chat ------------------------------------------------------------

const dialogName = (d, uid) => d.kind === 'direct' ? nameOf(db.users.get(d.userIds.find(x => x !== uid)))
  : `${(db.pages.get(d.communityPageId) || {}).title || ''} ${(db.communities.get(d.communityId) || {}).name || ''}`;
on('chat', 'get_user_dialogs', (p, { u }) => {
  const q = str(p.query);
  const list = values(db.dialogs).filter(d => inDialog(d, u._id) && (d.kind !== 'direct' || d.messageIds.length) && matches(q, dialogName(d, u._id)))
    .sort((a, b) => b.updatedAt.localeCompare(a.updatedAt));
  return { dialogs: pager(p)(list).map(d => ser.dialog(d, u._id)) };
});
on('chat', 'get_dialog_messages', (p, { u }) => {
  const d = dialogFor(p, u);
  return { messages: pager(p, 10)(liveMessages(d).reverse()).map(m => ser.message(m)) }; // newest first
});
on('chat', 'send_text_message', (p, { u }) => {
  const d = dialogFor(p, u), text = str(p.messageText), mediaId = str(p.mediaObjectId);
  if (!text && !mediaId) fail('Message is empty');
  if (mediaId && !db.media.has(mediaId)) fail('Attachment not found');
  const replyTo = str(p.replyToMessageId);
  const m = addToDialog(d, {
    fromUserId: u._id, toUserId: d.kind === 'direct' ? d.userIds.find(x => x !== u._id) || '' : '', messageText: text,
    parseMode: str(p.parseMode) || 'text', mediaObjectId: mediaId, replyToMessageId: replyTo && db.messages.has(replyTo) ? replyTo : '',
  });
  d.readSeq[u._id] = m.seq;
  deliver(d, m, u._id);
  return { message: ser.message(m), dialog: ser.dialog(d, u._id) };
});
on('chat', 'heartbeat', (p, { u }) => {
  setAway(u, false);
  const unreadChats = values(db.dialogs).filter(d => inDialog(d, u._id) && unreadCount(d, u._id) > 0).length;
  return { unreadNotifications: unreadNotifications(u._id), unreadChats };
});
on('chat', 'set_dialog_read', (p, { u }) => {
  const d = dialogFor(p, u);
  setRead(d, u._id);
  return { dialog: ser.dialog(d, u._id) };
});
on('chat', 'get_dialog_by_id', (p, { u }) => ({ dialog: ser.dialog(dialogFor(p, u), u._id) }));
on('chat', 'get_dialog_with_user', (p, { u }) => {
  const other = find(db.users, p.userId, 'User');
  if (other._id === u._id) fail('You cannot start a chat with yourself');
  const d = values(db.dialogs).find(x => x.kind === 'direct' && x.userIds.includes(u._id) && x.userIds.includes(other._id))
    || newDialog({ kind: 'direct', userIds: [u._id, other._id] });
  return { dialog: ser.dialog(d, u._id) };
});
on('chat', 'get_dialog_for_program', (p, { u }) => {
  const prog = find(db.programs, p.programId, 'Program');
  if (!activeEnrolment(u._id, prog._id)) fail('Join this program to open its chat', {}, 403);
  return { dialog: ser.dialog(programDialog(prog), u._id) };
});

// /messages, /media -----------------------------------------------------

function messageFor(p, u) {
  const m = find(db.messages, p.chatMessageId, 'Message');
  const d = db.dialogs.get(m.dialogId), post = db.posts.get(m.toPostId);
  if (m.deleted || (d ? !inDialog(d, u._id) : !visible(post, u._id))) fail('Message not found', {}, 404);
  return { m, d };
}
on('messages', 'delete_message', (p, { u }) => {
  const { m, d } = messageFor(p, u);
  const admin = d && d.kind === 'community' && (db.members.get(`${u._id}:${d.communityId}`) || {}).isAdmin;
  if (m.fromUserId !== u._id && !admin) fail('You can only delete your own messages', {}, 403);
  m.deleted = true;
  touch(m);
  if (m.toPostId && db.posts.has(m.toPostId)) db.posts.get(m.toPostId).counts.reply--;
  return {};
});
on('messages', 'report_message', (p, { u }) => {
  const { m } = messageFor(p, u);
  if (!m.reporters.has(u._id)) { m.reporters.add(u._id); db.reports.push({ kind: 'message', id: m._id, userId: u._id, at: now() }); }
  return {};
});
on('media', 'get_link_og_data', (p) => {
  const link = str(p.link);
  let url;
  try { url = new URL(link); } catch (e) { fail('That does not look like a link'); }
  if (!/^https?:$/.test(url.protocol)) fail('That does not look like a link');
  const existing = values(db.media).find(m => m.obj.mediaType === 'link' && m.obj.link === link);
  if (existing) return { mediaObject: { ...existing.obj } };
  // Stand-in: pages are not fetched, so the preview is built from the address itself.
  const yt = /(?:youtube\.com\/(?:watch\?v=|shorts\/|embed\/)|youtu\.be\/)([\w-]{6,})/.exec(link);
  const slug = decodeURIComponent(url.pathname.split('/').filter(Boolean).pop() || '').replace(/\.\w+$/, '').replace(/[-_+]+/g, ' ').trim();
  const title = yt ? 'YouTube video' : /[a-z].*\s|[a-z]{4,}/i.test(slug) && !/^(watch|index|home)$/i.test(slug) ? slug : url.hostname;
  const obj = make({ originalFileName: '', mediaType: 'link', mimeType: 'text/html', link, storageDetails: {}, metaData: {}, fileSize: 0, sha1File: '',
    ogData: { title: title || url.hostname, description: url.hostname, image: yt ? `https://img.youtube.com/vi/${yt[1]}/hqdefault.jpg` : '', url: link } });
  db.media.set(obj._id, { obj, data: null });
  return { mediaObject: { ...obj } };
});

// /notifications -------------------------------------------------------

function ownNotification(id, u) {
  const n = find(db.notifications, id, 'Notification');
  if (n.userId !== u._id) fail('Notification not found', {}, 404);
  return n;
}
on('notifications', 'get_user_notifications', (p, { u }) => {
  const q = str(p.query);
  const list = values(db.notifications).filter(n => n.userId === u._id && matches(q, n.title, n.shortText)).sort(bySeqDesc);
  return { notifications: pager(p, 10)(list).map(ser.notification), unreadCount: unreadNotifications(u._id) };
});
on('notifications', 'mark_notification_read', (p, { u }) => {
  const n = ownNotification(p.notificationId, u);
  if (!n.isRead) { n.isRead = true; n.readAt = now(); touch(n); }
  return { notification: ser.notification(n), unreadCount: unreadNotifications(u._id) };
});
on('notifications', 'mark_all_as_read', (p, { u }) => {
  for (const n of db.notifications.values()) if (n.userId === u._id && !n.isRead) { n.isRead = true; n.readAt = now(); touch(n); }
  return { unreadCount: 0 };
});
on('notifications', 'get_unread_count', (p, { u }) => ({ unreadCount: unreadNotifications(u._id) }));
on('notifications', 'get_notification_by_id', (p, { u }) => ({ notification: ser.notification(ownNotification(p.notificationId, u)) }));

// /posts ---------------------------------------------------------------

function feedReply(u, posts, extra = {}) {
  return { posts: posts.map(ser.post), userReactions: reactionsFor(u._id, posts), ...extra };
}
on('posts', 'get_feed', (p, { u }) => {
  const q = str(p.query), cid = str(p.communityId), pageId = str(p.communityPageId), tagId = str(p.tagId), pg = pager(p, 10);
  let posts = values(db.posts).filter(x => visible(x, u._id) && matches(q, x.postTitle, x.postText));
  if (cid) posts = posts.filter(x => x.communityId === cid);
  else if (pageId) posts = posts.filter(x => x.communityPageIds.includes(pageId));
  else if (tagId) posts = posts.filter(x => x.tagIds.includes(tagId));
  else if (str(p.filterBy) !== 'explore') {
    const towns = new Set(membershipsOf(u._id).map(m => m.communityId)), tags = u.followedTagIds;
    if (towns.size || tags.size) posts = posts.filter(x => x.userId === u._id || towns.has(x.communityId) || x.tagIds.some(t => tags.has(t)));
  }
  const pagePosts = pg(posts.sort(bySeqDesc));
  // Side lists for page 1 only: the home feed's town and tag cards, the tag page's members and towns.
  const towns = !pg.first ? [] : tagId ? values(db.communities).filter(c => listable(c, u) && c.tagIds.includes(tagId)).slice(0, 10) : suggestedTowns(u).slice(0, 10);
  const users = pg.first && tagId ? tagFollowers(tagId).slice(0, 10) : [];
  const suggestedTags = pg.first ? values(db.tags).filter(t => !u.followedTagIds.has(t._id)).sort((a, b) => b.isFeatured - a.isFeatured).slice(0, 10) : [];
  return feedReply(u, pagePosts, {
    ...townsWithMemberships(u, towns), users: users.map(x => ser.user(x, u._id)), suggestedTags: suggestedTags.map(t => ser.tag(t)),
  });
});
on('posts', 'get_community_posts', (p, { u }) => {
  const c = getCommunity(p.communityId);
  return feedReply(u, pager(p)(values(db.posts).filter(x => x.communityId === c._id && visible(x, u._id)).sort(bySeqDesc)));
});
on('posts', 'create_post', (p, { u }) => {
  const text = str(p.postText), title = str(p.postTitle), mediaId = str(p.mediaObjectId), cid = str(p.communityId);
  if (!text && !title && !mediaId) fail('Write something or attach a file');
  const media = mediaId ? find(db.media, mediaId, 'Attachment').obj : null;
  let tagIds = ids(p.tagIds).filter(t => db.tags.has(t));
  if (cid) {
    const c = getCommunity(cid);
    if (!isMember(u._id, c._id)) fail('Join this town to post in it', {}, 403);
  } else if (!tagIds.length) fail('Choose a town or at least one tag');
  tagIds = [...new Set(tagIds)];
  const post = make({
    seq: ++db.seq, userId: u._id, communityId: cid, postType: media ? media.mediaType : 'text', postText: text, postTitle: title,
    parseMode: str(p.parseMode) || 'text', mediaObjectId: mediaId, tagIds, communityPageIds: [],
    counts: { like: 0, dislike: 0, reply: 0, share: 0, view: 0 }, viewers: new Set(), reporters: new Set(), deleted: false,
  });
  db.posts.set(post._id, post);
  return { post: ser.post(post) };
});
on('posts', 'get_post_by_id', (p, { u }) => {
  const post = visiblePost(p.postId, u);
  return { post: ser.post(post), userReactions: reactionsFor(u._id, [post]) };
});
const repliesOf = post => values(db.messages).filter(m => m.toPostId === post._id && !m.dialogId && !m.deleted).sort((a, b) => a.seq - b.seq);
on('posts', 'get_post_replies', (p, { u }) => ({ messages: pager(p, 10)(repliesOf(visiblePost(p.postId, u))).map(m => ser.message(m)) }));
on('posts', 'add_post_reply', (p, { u }) => {
  const post = visiblePost(p.postId, u), text = str(p.messageText);
  if (!text) fail('Reply is empty');
  const m = newMessage({ fromUserId: u._id, toPostId: post._id, messageText: text, parseMode: str(p.parseMode) || 'text' });
  post.counts.reply++;
  notify(post.userId, { type: 'post_reply', otherUserId: u._id, postId: post._id, communityId: post.communityId,
    title: `${nameOf(u) || 'Someone'} replied to your post`, shortText: text.slice(0, 140) });
  return { message: ser.message(m), post: ser.post(post) };
});
on('posts', 'add_post_reaction', (p, { u }) => {
  const post = visiblePost(p.postId, u), type = str(p.reactionType);
  if (!['like', 'dislike'].includes(type)) fail('Unknown reaction');
  const key = `${u._id}:${post._id}:${type}`;
  if (!db.reactions.has(key)) {
    const opposite = `${u._id}:${post._id}:${type === 'like' ? 'dislike' : 'like'}`; // one of the two at a time
    if (db.reactions.delete(opposite)) post.counts[type === 'like' ? 'dislike' : 'like']--;
    db.reactions.set(key, make({ userId: u._id, postId: post._id, reactionType: type }));
    post.counts[type]++;
    if (type === 'like') notify(post.userId, { type: 'post_like', otherUserId: u._id, postId: post._id, communityId: post.communityId,
      title: `${nameOf(u) || 'Someone'} liked your post`, shortText: (post.postTitle || post.postText).slice(0, 140) });
  }
  return { reaction: ser.reaction(db.reactions.get(key)), post: ser.post(post) };
});
on('posts', 'delete_post_reaction', (p, { u }) => {
  const post = visiblePost(p.postId, u), type = str(p.reactionType);
  if (db.reactions.delete(`${u._id}:${post._id}:${type}`)) post.counts[type]--;
  return { post: ser.post(post) };
});
on('posts', 'delete_post', (p, { u }) => {
  const post = visiblePost(p.postId, u);
  const admin = post.communityId && (db.members.get(`${u._id}:${post.communityId}`) || {}).isAdmin;
  if (post.userId !== u._id && !admin) fail('You can only delete your own posts', {}, 403);
  post.deleted = true;
  touch(post);
  return {};
});
on('posts', 'report_post', (p, { u }) => {
  const post = visiblePost(p.postId, u);
  if (post.userId === u._id) fail('You cannot report your own post');
  post.reporters.add(u._id); // hidden from the reporter from now on, and from everyone past the threshold
  db.reports.push({ kind: 'post', id: post._id, userId: u._id, at: now() });
  return {};
});
on('posts', 'view_post', (p, { u }) => {
  const post = visiblePost(p.postId, u);
  if (!post.viewers.has(u._id)) { post.viewers.add(u._id); post.counts.view++; }
  return { viewCount: post.counts.view };
});
on('posts', 'share_post', (p, { u, base }) => {
  const post = visiblePost(p.postId, u);
  const pl = permalinkFor(u._id, 'post', 'postId', post._id);
  post.counts.share++;
  return { permalink: ser.permalink(pl, base), sharerText: linkOf(pl, base) };
});
on('posts', 'get_post_permalink', (p, { u, base }) => {
  const post = visiblePost(p.postId, u);
  return { permalink: ser.permalink(permalinkFor(u._id, 'post', 'postId', post._id), base) };
});
on('posts', 'set_community_pages', (p, { u }) => {
  const post = visiblePost(p.postId, u);
  if (!post.communityId) fail('This post is not in a town');
  const admin = (db.members.get(`${u._id}:${post.communityId}`) || {}).isAdmin;
  if (post.userId !== u._id && !admin) fail('Only the author or a town admin can move this post', {}, 403);
  const pageIds = [...new Set(ids(p.communityPageIds))];
  const bad = pageIds.find(id => !db.pages.has(id) || db.pages.get(id).communityId !== post.communityId);
  if (bad) fail('That page is not in this town');
  post.communityPageIds = pageIds;
  touch(post);
  return { post: ser.post(post) };
});
on('posts', 'get_permalink_details', (p, { base }) => {
  const pl = find(db.permalinks, str(p.shortCode), 'Link');
  pl.visits++;
  return { permalink: ser.permalink(pl, base) };
});
on('posts', 'get_programs_feed', (p, { u }) => {
  const q = str(p.query);
  let list = values(db.programs).filter(x => matches(q, x.title, x.subTitle, x.description));
  if (str(p.filterBy) !== 'explore') {
    const towns = new Set(membershipsOf(u._id).map(m => m.communityId));
    const mine = list.filter(x => towns.has(x.communityId) || enrolment(u._id, x._id));
    if (towns.size) list = mine;
  }
  return programsWithEnrolments(u, pager(p)(list.sort((a, b) => b.rating - a.rating || a.title.localeCompare(b.title))));
});
on('posts', 'get_community_programs', (p, { u }) => {
  const c = getCommunity(p.communityId);
  return programsWithEnrolments(u, pager(p)(values(db.programs).filter(x => x.communityId === c._id)));
});
on('posts', 'get_program_by_id', (p, { u }) => {
  const prog = find(db.programs, p.programId, 'Program'), up = enrolment(u._id, prog._id);
  return { program: ser.program(prog), userProgram: up ? ser.userProgram(up) : undefined };
});
on('posts', 'get_user_posts', (p, { u }) => {
  const target = find(db.users, p.userId, 'User'), q = str(p.query), tagId = str(p.tagId), pg = pager(p);
  const posts = pg(livePostsOf(target._id)
    .filter(x => visible(x, u._id) && matches(q, x.postTitle, x.postText) && (!tagId || x.tagIds.includes(tagId))).sort(bySeqDesc));
  const towns = pg.first ? membershipsOf(target._id).map(m => db.communities.get(m.communityId)).filter(c => listable(c, u)) : [];
  return feedReply(u, posts, townsWithMemberships(u, towns));
});
on('posts', 'share_program', (p, { u, base }) => {
  const prog = find(db.programs, p.programId, 'Program');
  const pl = permalinkFor(u._id, 'program', 'programId', prog._id);
  return { permalink: ser.permalink(pl, base), sharerText: `${prog.title}${prog.subTitle ? ' - ' + prog.subTitle : ''}\n${linkOf(pl, base)}` };
});

// /tags ----------------------------------------------------------------

on('tags', 'get_user_tags', (p, { u }) => {
  const q = str(p.query);
  const list = [...u.followedTagIds].map(id => db.tags.get(id)).filter(t => t && matches(q, t.title));
  return { tags: pager(p)(list).map(t => ser.tag(t)) };
});
on('tags', 'search_tags_v2', (p, { u }) => {
  const q = str(p.query), filterBy = str(p.filterBy);
  let list = values(db.tags).filter(t => matches(q, t.title, t.description));
  if (filterBy === 'service') list = list.filter(t => t.isService);
  else {
    if (filterBy === 'not_followed') list = list.filter(t => !u.followedTagIds.has(t._id));
    if (p.isFeatured === true && !q) list = list.filter(t => t.isFeatured); // a typed search looks through every tag
  }
  list.sort((a, b) => b.isFeatured - a.isFeatured || tagFollowers(b._id).length - tagFollowers(a._id).length || a.title.localeCompare(b.title));
  return { tags: pager(p)(list).map(t => ser.tag(t)) };
});
on('tags', 'get_relevant_tags', (p, { u }) => {
  const given = new Set(ids(p.tagIds).filter(id => db.tags.has(id)));
  const parents = new Set([...given].map(id => db.tags.get(id).parentTagId).filter(Boolean));
  const list = values(db.tags).filter(t => !given.has(t._id) && (given.has(t.parentTagId) || parents.has(t._id) || (t.parentTagId && parents.has(t.parentTagId))));
  return { tags: list.filter(t => str(p.filterBy) !== 'not_followed' || !u.followedTagIds.has(t._id)).map(t => ser.tag(t)) };
});
on('tags', 'follow_tags', (p, { u }) => {
  const list = ids(p.tagIds).filter(id => db.tags.has(id));
  if (!list.length) fail('Choose at least one tag');
  list.forEach(id => u.followedTagIds.add(id));
  touch(u);
  return { tags: list.map(id => ser.tag(db.tags.get(id))) };
});
on('tags', 'unfollow_tag', (p, { u }) => {
  const t = find(db.tags, p.tagId, 'Tag');
  u.followedTagIds.delete(t._id);
  touch(u);
  return { tag: ser.tag(t) };
});
on('tags', 'create_tag', (p, { u }) => {
  const title = str(p.title).replace(/^#/, '').replace(/\s+/g, ' ');
  if (!title || title.length > 40) fail('A tag needs a title of 1 to 40 characters');
  let t = values(db.tags).find(x => x.title.toLowerCase() === title.toLowerCase());
  if (!t) {
    t = make({ title, description: '', parentTagId: '', profilePicId: '', coverPicId: '', isFeatured: false, isService: false, createdBy: u._id });
    db.tags.set(t._id, t);
  }
  u.followedTagIds.add(t._id);
  return { tag: ser.tag(t) };
});
on('tags', 'get_top_followers', (p) => {
  const t = find(db.tags, p.tagId, 'Tag');
  const ranked = tagFollowers(t._id).map(x => [x, tagScores(x._id).get(t._id) || 0]).sort((a, b) => b[1] - a[1]).slice(0, 20);
  return { users: ranked.map(([x]) => ser.user(x)), userScores: ranked.map(([x, s]) => scoreEntry(x._id, t._id, s)) };
});

// ---------------------------------------------------------------- socket wiring


function dispatch(socket, ns, event, args) {
  const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
  let p = args[0];
  if (typeof p === 'string') { try { p = JSON.parse(p); } catch (e) { p = {}; } }
  if (!p || typeof p !== 'object' || Array.isArray(p)) p = {};
  const route = routes[ns] && routes[ns][event];
  let reply;
  try {
    if (!route) fail(`Unknown event ${event} on /${ns}`);
    const ctx = { socket, base: PUBLIC_URL };
    const session = sessionOf(p.sessionHash);
    if (session) {
      ctx.session = session;
      ctx.u = db.users.get(session.userId);
      bind(socket, ctx.u._id);
      ctx.u.lastActiveDt = now();
    } else if (!route.open) fail('Invalid session hash');
    else ctx.u = db.users.get(connUser.get(socket.conn.id)) || null;
    reply = { success: true, ...route.fn(p, ctx) };
  } catch (e) {
    if (!(e instanceof ApiError)) console.error(`/${ns} ${event} failed:`, e);
    reply = { success: false, error: e instanceof ApiError ? e.message : 'Internal server error', ...(e.extra || {}) };
  }
  if (LOG_EVENTS) console.log(`/${ns} ${event} -> ${reply.success ? 'ok' : 'error: ' + reply.error}`);
  if (ack) ack(reply);
}

// ---------------------------------------------------------------- HTTP

const DEFAULT_IMAGES = { 'default-user.png': '#9E9E9E', 'default-community.png': '#4DB6AC', 'default-program.png': '#FFB74D' };
const pngCache = new Map();
const cachedPng = (w, h, colour) => { const k = `${w}x${h}${colour}`; if (!pngCache.has(k)) pngCache.set(k, solidPng(w, h, colour)); return pngCache.get(k); };

function json(res, status, body) {
  const data = Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': data.length });
  res.end(data);
}
function readBody(req, max) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', c => { size += c.length; if (size > max) { reject(new ApiError('Request too large', {}, 413)); req.destroy(); } else chunks.push(c); });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}
function parseForm(buf) {
  const text = buf.toString('utf8').trim();
  if (!text) return {};
  try { const v = JSON.parse(text); return v && typeof v === 'object' ? v : {}; } catch (e) { return Object.fromEntries(new URLSearchParams(text)); }
}
function httpUser(body) {
  const s = sessionOf(body.sessionHash);
  if (!s) fail('Invalid session hash', {}, 401);
  const u = db.users.get(s.userId);
  u.lastActiveDt = now();
  return { u, session: s };
}

async function recordMatomo(req, url) {
  const hits = [];
  const query = Object.fromEntries(url.searchParams);
  if (Object.keys(query).length) hits.push(query);
  if (req.method === 'POST') {
    const body = parseForm(await readBody(req, 1 << 20));
    if (Array.isArray(body.requests)) body.requests.forEach(r => hits.push(Object.fromEntries(new URLSearchParams(String(r).replace(/^\?/, '')))));
    else if (Object.keys(body).length) hits.push(body);
  }
  for (const h of hits) db.matomo.push({ at: now(), path: url.pathname, ...h });
  if (db.matomo.length > 10000) db.matomo.splice(0, db.matomo.length - 10000);
}

async function onHttp(req, res) {
  const url = new URL(req.url, 'http://local');
  const parts = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  const isGet = req.method === 'GET' || req.method === 'HEAD', isPost = req.method === 'POST';
  try {
    if (/\/(matomo|piwik)\.php$/.test(url.pathname)) { // the app's analytics: recorded, answered 204
      await recordMatomo(req, url);
      res.writeHead(204);
      return res.end();
    }
    if (isGet && url.pathname === '/_stub/matomo') return json(res, 200, { success: true, hits: db.matomo });
    if (isPost && ['/_stub/session', '/_stub/notify'].includes(url.pathname)) { // tests: a session's stored device; a notification of any kind, as admins and jobs send
      const body = parseForm(await readBody(req, 1 << 20)), { u, session } = httpUser(body);
      if (url.pathname === '/_stub/session') return json(res, 200, { success: true, device: session.device });
      delete body.sessionHash;
      return json(res, 200, { success: true, notification: ser.notification(notify(u._id, body)) });
    }
    if (isPost && url.pathname === '/media_objects') {
      const fields = parseMultipart(await readBody(req, 100 << 20), req.headers['content-type']);
      if (!fields) fail('Expected multipart/form-data');
      const file = fields.file;
      if (!file || typeof file !== 'object' || !file.data.length) fail('No file in the "file" field');
      const mimeType = sniffType(file.data, file.type, file.filename), size = imageSize(file.data);
      const obj = make({ originalFileName: file.filename || 'file', mediaType: mediaTypeOf(mimeType), mimeType, link: '', ogData: {},
        storageDetails: { storage: 'memory' }, metaData: size || {}, fileSize: file.data.length, sha1File: crypto.createHash('sha1').update(file.data).digest('hex') });
      db.media.set(obj._id, { obj, data: file.data });
      return json(res, 200, { success: true, mediaObject: { ...obj } });
    }
    if (isGet && parts[0] === 'media_objects' && parts[1] === 'file' && parts[2]) {
      const m = db.media.get(parts[2]);
      if (!m || !m.data) fail('File not found', {}, 404);
      const download = parts[3] === 'download'; // .../resize/<WxH> serves the original size
      const name = m.obj.originalFileName.replace(/[^\w.-]+/g, '_');
      return sendBytes(req, res, m.data, m.obj.mimeType, download ? { 'Content-Disposition': `attachment; filename="${name}"` } : {});
    }
    if (isGet && parts[0] === 'media_objects' && parts[1] === 'post' && parts[2]) {
      const post = db.posts.get(parts[2]);
      if (!post || post.deleted) fail('Post not found', {}, 404);
      const m = db.media.get(post.mediaObjectId);
      if (m && m.data && m.obj.mediaType === 'photo') return sendBytes(req, res, m.data, m.obj.mimeType);
      return sendBytes(req, res, cachedPng(600, 315, '#5C6BC0'), 'image/png'); // plain card for text posts
    }
    if (isGet && parts[0] === 'img' && DEFAULT_IMAGES[parts[1]]) return sendBytes(req, res, cachedPng(64, 64, DEFAULT_IMAGES[parts[1]]), 'image/png');
    if (isPost && url.pathname === '/users/save_device_token') {
      const body = parseForm(await readBody(req, 1 << 20));
      const { session } = httpUser(body);
      session.device = { ...session.device, deviceToken: str(body.deviceToken) };
      touch(session);
      return json(res, 200, { success: true });
    }
    if (isPost && url.pathname === '/notifications/get_notification_by_id') {
      const body = parseForm(await readBody(req, 1 << 20));
      const { u } = httpUser(body);
      const n = ownNotification(body.notificationId, u);
      if (!n.isDelivered) { n.isDelivered = true; n.deliveredAt = now(); }
      return json(res, 200, { success: true, notification: ser.notification(n) });
    }
    if (isPost && url.pathname === '/chat_messages/get_chat_message_by_id') {
      const body = parseForm(await readBody(req, 1 << 20));
      const { u } = httpUser(body);
      const { m } = messageFor(body, u);
      if (m.toUserId === u._id && !m.receivedAt) m.receivedAt = now();
      return json(res, 200, { success: true, chatMessage: ser.message(m), dialogId: m.dialogId });
    }
    if (isGet && url.pathname === '/') return json(res, 200, { success: true, name: 'messenger-server-stub' });
    fail('Not found', {}, 404);
  } catch (e) {
    if (!(e instanceof ApiError)) console.error(`${req.method} ${url.pathname} failed:`, e);
    if (!res.headersSent) json(res, e instanceof ApiError ? e.status : 500, { success: false, error: e instanceof ApiError ? e.message : 'Internal server error' });
  }
}

// ---------------------------------------------------------------- start

loadSeed();
const server = http.createServer((req, res) => { onHttp(req, res); });
io = new Server(server, { allowEIO3: true, serveClient: false, cors: { origin: true, credentials: true } });
io.engine.on('connection', conn => conn.on('close', () => unbindConn(conn.id)));
io.of('/').on('connection', () => {}); // the root namespace only connects; nothing is emitted on it
for (const ns of ['auth', 'communities', 'chat', 'media', 'messages', 'notifications', 'posts', 'users', 'tags']) {
  io.of('/' + ns).on('connection', socket => socket.onAny((event, ...args) => dispatch(socket, ns, event, args)));
}
server.listen(PORT, HOST, () => console.log(`listening on ${HOST}:${server.address().port}`));

module.exports = { server, io, db };
