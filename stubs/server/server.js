// Stand-in for the app's backend: REST under /api/ and /game-api/, file storage, and the game-room socket.io namespace.
'use strict';
const http = require('http'), fs = require('fs'), path = require('path'), crypto = require('crypto');
const { Server } = require('socket.io');
const PORT = +process.env.PORT || 9099, BASE = `http://localhost:${PORT}`;
const D = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8').split('{base}').join(BASE));

// ---------- helpers ----------
class BizError extends Error {}
const fail = msg => { throw new BizError(msg); };
const need = (c, msg) => c || fail(msg);
const now = () => Date.now(), DAY = 864e5;
const p2 = n => String(n).padStart(2, '0');
const fmt = t => { const d = new Date(t); return `${d.getFullYear()}-${p2(d.getMonth() + 1)}-${p2(d.getDate())} ${p2(d.getHours())}:${p2(d.getMinutes())}:${p2(d.getSeconds())}`; };
const str = v => v == null ? '' : String(v);
const int = v => parseInt(v, 10) || 0;
let seq = 1000;
const nid = () => ++seq;
const paged = (list, p) => {
  const size = int(p.pageSize) || 20, num = Math.max(1, int(p.pageNum || p.page));
  return { pageSize: size, pages: Math.ceil(list.length / size), total: list.length, list: list.slice((num - 1) * size, num * size) };
};
const byNew = (a, b) => b.t - a.t;
const year = (t, y) => !y || new Date(t).getFullYear() == y;

// ---------- state ----------
const users = new Map(), tokens = new Map(), codes = new Map(), follows = new Set(), friends = new Set(), visits = new Map();
const moments = new Map(), likes = new Map(), comments = [], replies = [], reports = [], forwards = [];
const topics = new Map(), joins = new Set(), games = new Map(), subs = new Set(), advClicks = [];
const rooms = new Map(), invites = new Map(), mutes = new Map(), groups = new Map();
const trades = [], orders = new Map(), cashouts = [], giftLog = [], giftClaims = new Map(), pkgs = new Map(), files = new Map();
const conns = new Map(); // uid -> Set(socket)

function mkUser(o) {
  const id = o.id || nid(), t = now();
  const u = Object.assign({
    id, sIde: String(100000 + id), sNickName: '用户' + str(o.sPhone).slice(-4), sPhoto: '', sSex: null, dBirthday: '', sCons: null,
    sBackgroundImg: [], sLevel: 1, nPoint: 0, nLevelPoint: 0, nNextLevelPoint: 100, nYouthModel: 0, sYouthPwd: '', sName: null, sNo: null,
    dRegister: fmt(t), third: {}, member: null, lastLogin: 0, loc: null,
    notify: { nCofNo: 1, nCofYes: 1, nShowContent: 1, nSound: 1, nVibrate: 1 },
    inv: Object.fromEntries(D.props.map(p => ['p' + p.id, p.nNum])),
  }, o);
  u.wallet = Object.assign({ balance: 0, diamond: 0, gold: 0, wx: '', zfb: '' }, o.wallet);
  if (o.memberLevel) u.member = { level: o.memberLevel, expire: t + o.memberDays * DAY };
  users.set(id, u);
  return u;
}
D.users.forEach(mkUser);
for (const f of fs.readdirSync(path.join(__dirname, 'seed'))) files.set('seed/' + f, fs.readFileSync(path.join(__dirname, 'seed', f))); // placeholder art of the seeded data
if (D.version) files.set(D.version.sUrl.split('/files/')[1], Buffer.from('release package ' + D.version.sVersion)); // the latest release, at its sUrl
D.follows.forEach(([a, b]) => follows.add(a + '>' + b));
D.topics.forEach(x => topics.set(x.id, Object.assign({ t: now(), creator: 0 }, x)));
D.games.forEach(g => games.set(g.id, Object.assign({
  sh5Url: `http://h5.app.example/static/game.html?id=${g.id}`, urls: [{ id: 1, seq: 1, cls: 1, url: `${BASE}/files/seed/game${g.id}.png` }],
}, g)));
D.moments.forEach((m, i) => { const id = nid(); moments.set(id, Object.assign({ id, t: now() - (i + 1) * 36e5, urls: [], topics: [], at: [], gifts: 0, fwd: null }, m)); });

const U = id => users.get(int(id));
const needUser = id => need(U(id), '用户不存在');
const fo = (a, b) => follows.has(a + '>' + b);
const fkey = (a, b) => [int(a), int(b)].sort((x, y) => x - y).join('|');
const isFriend = (a, b) => friends.has(fkey(a, b)) || (fo(a, b) && fo(b, a));
const rel = (me, u) => !me || me.id === u.id ? 0 : fo(me.id, u.id) ? (fo(u.id, me.id) ? 2 : 1) : 0;
const memberType = u => u.member && u.member.expire > now() ? u.member.level : 0;
const online = id => (conns.get(int(id)) || new Set()).size > 0;
const followsOf = id => [...follows].map(k => k.split('>').map(Number)).filter(([a]) => a === id).map(x => x[1]);
const fansOf = id => [...follows].map(k => k.split('>').map(Number)).filter(([, b]) => b === id).map(x => x[0]);
const visitorsOf = id => [...visits].filter(([k]) => k.startsWith(id + '<')).sort((a, b) => b[1] - a[1]).map(([k]) => +k.split('<')[1]);

function userView(u, me) {
  const v = {
    id: u.id, uid: u.id, sIde: u.sIde, nEnable: 1, nIdType: 0, nMemberType: memberType(u), dRegister: u.dRegister, dBirthday: u.dBirthday,
    sBackgroundImg: u.sBackgroundImg, sCons: u.sCons, sLevel: u.sLevel, sNickName: u.sNickName, sPhoto: u.sPhoto, sSex: u.sSex, sSource: 'app',
    focusMeCnt: followsOf(u.id).length, followerCnt: fansOf(u.id).length, visitorCnt: visitorsOf(u.id).length, currUserFocus: rel(me, u),
    nPoint: u.nPoint, nLevelPoint: u.nLevelPoint, nNextLevelPoint: u.nNextLevelPoint, online: online(u.id),
  };
  if (me && me.id === u.id) Object.assign(v, { sPhone: u.sPhone, nYouthModel: u.nYouthModel, sYouthPwd: u.sYouthPwd, sName: u.sName, sNo: u.sNo, bSetPayPws: false });
  return v;
}
const simple = (u, me) => u ? {
  uid: u.id, userName: u.sIde, userNickname: u.sNickName, headImg: u.sPhoto, nLevel: u.sLevel, sSex: u.sSex, nMemberType: memberType(u),
  currFocusOn: !!me && fo(me.id, u.id),
} : null;
const walletView = u => Object.assign({ id: u.id, uid: u.id }, u.wallet);

// wallet moves; cate: gold | diamond | balance
const short = { gold: '金币不足，请先充值金币', diamond: '钻石不足，请先充值', balance: '小青桔不足' };
function move(u, cate, d, desc) {
  d = Math.round(d);
  if (!d) return;
  need(u.wallet[cate] + d >= 0, short[cate]);
  u.wallet[cate] += d;
  trades.push({ id: nid(), uid: u.id, cate, num: Math.abs(d), point: d > 0 ? 0 : 1, sourceDesc: desc, t: now() });
}

// SMS codes
const checkCode = (mobile, code, keep) => {
  const c = codes.get(str(mobile));
  const ok = !!c && c.code === str(code).trim() && now() - c.t < 5 * 6e4;
  if (ok && !keep) codes.delete(str(mobile));
  return ok;
};
const useCode = (mobile, code) => need(checkCode(mobile, code), '验证码错误');
const isMobile = m => /^1\d{10}$/.test(str(m));
const byPhone = m => [...users.values()].find(u => u.sPhone === str(m));

// ---------- sockets ----------
function emitTo(uids, ev, data) {
  new Set(uids.map(Number)).forEach(id => (conns.get(id) || []).forEach(s => s.emit(ev, data)));
}

// ---------- routes ----------
const routes = {};
const route = auth => (names, fn) => names.split(' ').forEach(n => { routes[n] = { fn, auth }; });
const L = route(true), P = route(false);

// account
P('sys/sendMobileCode', p => {
  need(isMobile(p.mobile), '请输入正确的手机号');
  const code = String(crypto.randomInt(10000)).padStart(4, '0');
  codes.set(p.mobile, { code, t: now() });
  console.log(`SMS code for ${p.mobile}: ${code}`);
  return true;
});
P('sys/verifyMobileCode', p => checkCode(p.mobile, p.vCode, true));
const thirdIds = p => [p.thirdId, p.unionId, p.code].filter(x => x);
const findThird = (type, ids) => [...users.values()].find(u => (u.third[type] || []).some(x => ids.includes(x)));
function bindThird(u, type, ids) {
  const other = findThird(type, ids);
  need(!other || other === u, '该账号已绑定其他用户');
  u.third[type] = ids;
  if (type === 'wx') u.wallet.wx = ids[0];
}
P('sys/login', p => {
  const type = p.loginType || 'mb', ids = thirdIds(p);
  let u;
  if (!p.sPhone) {
    need(type !== 'mb' && ids.length, '请输入正确的手机号');
    u = findThird(type, ids);
    need(u, '请先绑定手机号'); // not bound yet: the app asks for a phone number
  } else {
    need(isMobile(p.sPhone), '请输入正确的手机号');
    useCode(p.sPhone, p.vCode);
    u = byPhone(p.sPhone) || mkUser({ sPhone: p.sPhone });
    if (type !== 'mb' && ids.length) {
      bindThird(u, type, ids);
      if (p.sNickName && u.sNickName === '用户' + u.sPhone.slice(-4)) u.sNickName = p.sNickName;
      if (p.sPhoto && !u.sPhoto) u.sPhoto = p.sPhoto;
    }
  }
  const tk = crypto.randomBytes(16).toString('hex');
  tokens.set(tk, u.id);
  u.lastLogin = now();
  return Object.assign(userView(u, u), { accessToken: tk });
});
L('user/getLoginUserInfo', (p, me) => userView(me, me));
L('user/modifyUserInfo', (p, me) => {
  if (p.sNickName != null) {
    const n = str(p.sNickName).trim();
    need(n, '昵称不能为空');
    need([...n].reduce((s, c) => s + (/[\u4e00-\u9fa5]/.test(c) ? 2 : 1), 0) <= 14, '最多14个字符，中文算2个字符');
    me.sNickName = n;
  }
  if (p.sSex != null) me.sSex = str(p.sSex);
  for (const k of ['dBirthday', 'sCons', 'sPhoto']) if (p[k] != null) me[k] = str(p[k]);
  if (p.sBackgroundImg != null) me.sBackgroundImg = [].concat(p.sBackgroundImg).slice(0, 5);
  return true;
});
P('user/getOtherUserInfo', (p, me) => {
  const u = needUser(p.uid);
  if (me && u.id !== me.id) visits.set(u.id + '<' + me.id, now());
  return userView(u, me);
});
L('user/ado/open', (p, me) => {
  need(/^\d{4}$/.test(str(p.pwd)), '请输入4位数字密码');
  Object.assign(me, { nYouthModel: 1, sYouthPwd: str(p.pwd) });
  return true;
});
L('user/ado/close', (p, me) => {
  need(me.nYouthModel === 1, '青少年模式未开启');
  need(str(p.pwd) === me.sYouthPwd, '密码错误');
  me.nYouthModel = 0;
  return true;
});
L('user/ado/rest', (p, me) => {
  need(/^\d{4}$/.test(str(p.pwd)), '请输入4位数字密码');
  useCode(me.sPhone, p.code);
  me.sYouthPwd = str(p.pwd);
  return true;
});
L('user/changeUserMobile', (p, me) => {
  need(isMobile(p.mobile), '请输入正确的手机号');
  need(!byPhone(p.mobile), '该手机号已被绑定');
  useCode(p.mobile, p.vCode);
  me.sPhone = str(p.mobile);
  return true;
});
const idCardOk = no => {
  if (!/^\d{17}[\dXx]$/.test(no)) return false;
  const w = [7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2];
  const s = w.reduce((a, x, i) => a + x * +no[i], 0);
  return '10X98765432'[s % 11] === no[17].toUpperCase();
};
L('faceid/idVer', (p, me) => {
  need(!me.sNo, '您已完成实名认证');
  need(/^[\u4e00-\u9fa5·]{2,20}$/.test(str(p.name).trim()), '请输入正确的姓名');
  need(idCardOk(str(p.idCardNo).trim()), '身份证号码格式不正确');
  need(![...users.values()].some(u => u.sNo === str(p.idCardNo).trim().toUpperCase()), '该身份证已被认证');
  Object.assign(me, { sName: str(p.name).trim(), sNo: str(p.idCardNo).trim().toUpperCase() });
  return true;
});
L('user/bindThirdPlatform', (p, me) => { bindThird(me, p.loginType, thirdIds(p)); return true; });
L('user/unbindThirdPlatform', (p, me) => {
  need(me.third[p.loginType] || me.wallet[p.loginType], '尚未绑定');
  useCode(me.sPhone, p.vCode);
  delete me.third[p.loginType];
  if (p.loginType === 'wx') me.wallet.wx = '';
  return true;
});
L('user/search', (p, me) => {
  const q = str(p.content).trim();
  if (!q) return [];
  return [...users.values()].filter(u => u.sNickName.includes(q) || u.sIde === q || u.sPhone === q || String(u.id) === q).map(u => userView(u, me));
});
const userList = (ids, p, me) => paged(ids.map(U).filter(Boolean).map(u => userView(u, me)), p);
L('im/follow/follows', (p, me) => userList(followsOf(me.id).reverse(), p, me));
L('im/follow/fans', (p, me) => userList(fansOf(me.id).reverse(), p, me));
L('im/visitor/list', (p, me) => userList(visitorsOf(me.id), p, me));
L('im/follow/add', (p, me) => {
  const u = needUser(p.tagUid);
  need(u.id !== me.id, '不能关注自己');
  follows.add(me.id + '>' + u.id);
  return { nTagUid: u.id, nStatus: rel(me, u) };
});
L('im/follow/cancel', (p, me) => {
  const u = needUser(p.tagUid);
  follows.delete(me.id + '>' + u.id);
  return { nTagUid: u.id, nStatus: 0 };
});
L('im/friend/add', (p, me) => { needUser(p.friendId); friends.add(fkey(me.id, p.friendId)); return true; });
L('im/friend/del', (p, me) => { [].concat(p.ids || []).forEach(id => friends.delete(fkey(me.id, id))); return true; });
const latest = me => [...users.values()].filter(u => u.lastLogin && u.id !== me.id && !u.kefu).sort((a, b) => b.lastLogin - a.lastLogin);
const dist = (a, b) => (a.lat - b.lat) ** 2 + (a.lon - b.lon) ** 2;
L('cxly/apiVisitor/lastLoginUsers', (p, me) => paged(latest(me).map(u => userView(u, me)), p));
L('game/gameInviteRecord/queryPartners', (p, me) => {
  let list = latest(me);
  if (str(p.type) === '3' && me.loc) list = list.filter(u => u.loc).sort((a, b) => dist(a.loc, me.loc) - dist(b.loc, me.loc));
  return paged(list.map(u => userView(u, me)), p);
});
P('user/getCustomerService', (p, me) => [...users.values()].filter(u => u.kefu).map(u => userView(u, me)));
L('user/noticeConfig/getConfig', (p, me) => me.notify);
L('user/noticeConfig/save', (p, me) => {
  for (const k of Object.keys(me.notify)) if (p[k] != null && p[k] !== '') me.notify[k] = int(p[k]) ? 1 : 0;
  return me.notify;
});
L('user/syncDeviceInfo', (p, me) => {
  if (p.latitude && p.longitude) me.loc = { lat: +p.latitude, lon: +p.longitude };
  me.deviceId = p.deviceId;
  return true;
});

// system
P('sys/version/getByVersion', p => D.version || { nSystem: str(p.sys || '1'), sVersion: str(p.version), sContent: '', sUrl: '' });
P('sys/va/vera', () => D.vera);
P('moment/report/type', () => D.reportTypes);
P('notice/list', p => paged(D.notices, p));
P('member/getAll', () => D.members.map(m => Object.assign({ privilegeDtos: D.privileges }, m)));
L('member/get', (p, me) => {
  if (!memberType(me)) return null;
  const m = D.members.find(x => x.nLevel === me.member.level);
  return { level: me.member.level, desc: m ? m.sName : '', expire: fmt(me.member.expire).slice(0, 10) };
});
P('wallet/conver/getAll', () => D.converts);
P('dic/getGoldEnum', () => D.goldPrices);
P('dic/getDiamondEnum', () => D.diamondPrices);
L('im/group/add', (p, me) => {
  groups.set(str(p.id), { id: str(p.id), owner: int(p.nOwer) || me.id, name: str(p.sName), notice: str(p.sNotice), members: [].concat(p.members || []).map(String) });
  return true;
});
L('im/group/del', (p, me) => { [].concat(p.ids || []).forEach(id => groups.delete(str(id))); return true; });

// moments
const canSee = (m, me) => m.seeLevel == 0 || (me && (m.uid === me.id || (m.seeLevel == 1 && isFriend(m.uid, me.id))));
const likers = m => likes.get(m.id) || [];
function momentView(m, me, deep = true) {
  const f = deep && m.fwd && moments.get(m.fwd), l = likers(m);
  return {
    id: m.id, content: m.content, publish: fmt(m.t), urls: m.urls, giftCnt: m.gifts, like: !!me && l.includes(me.id), likeCnt: l.length,
    commentCnt: comments.filter(c => c.mid === m.id).length, currUserFocus: rel(me, U(m.uid)), userName: simple(U(m.uid), me),
    snsTopic: m.topics.map(id => topics.get(id)).filter(Boolean).map(t => ({ id: t.id, name: t.name, topicName: t.name })),
    likeUser: l.slice(-8).reverse().map(id => simple(U(id), me)), forwardMoment: f ? momentView(f, me, false) : null,
  };
}
const momentList = (p, me, pick) => paged([...moments.values()].filter(m => canSee(m, me) && pick(m)).sort(byNew).map(m => momentView(m, me)), p);
const needMoment = (id, me) => { const m = moments.get(int(id)); need(m && canSee(m, me), '动态不存在或已删除'); return m; };
L('moment/getMyFrMoments', (p, me) => momentList(p, me, m => m.uid === me.id || fo(me.id, m.uid) || isFriend(me.id, m.uid)));
L('moment/getUserMoments', (p, me) => momentList(p, me, m => m.uid === me.id));
P('moment/getOtherUserMoments', (p, me) => momentList(p, me, m => m.uid === int(p.uid)));
P('moment/getOpenMoments', (p, me) => momentList(p, me, m => m.seeLevel == 0));
P('topic/getTopicMoments', (p, me) => momentList(p, me, m => m.topics.includes(int(p.topicId))));
L('topic/getMyTopicMoments', (p, me) => momentList(p, me, m => m.topics.some(t => joins.has(t + ':' + me.id))));
P('moment/getMomentDetail', (p, me) => momentView(needMoment(p.momentId || p.id, me), me));
function topicByName(name, me) {
  name = str(name).trim().replace(/^#/, '');
  need(name, '话题名称不能为空');
  let t = [...topics.values()].find(x => x.name === name);
  if (!t) { t = { id: nid(), name, desc: '', cls: 0, urls: '', creator: me.id, t: now() }; topics.set(t.id, t); joins.add(t.id + ':' + me.id); }
  return t;
}
L('moment/add', (p, me) => {
  const urls = [].concat(p.urls || []).filter(x => x), fwd = p.nMomentForwardId ? needMoment(p.nMomentForwardId, me).id : null;
  need(str(p.content).trim() || urls.length || fwd, '内容不能为空');
  const ts = [].concat(p.topic || []).map(t => (t.id && topics.get(int(t.id))) || topicByName(t.topicName || t.name, me));
  const m = { id: nid(), uid: me.id, content: str(p.content), seeLevel: int(p.seeLevel), urls, topics: [...new Set(ts.map(t => t.id))], at: [].concat(p.at || []), fwd, gifts: 0, t: now() };
  moments.set(m.id, m);
  return momentView(m, me);
});
L('moment/forward/add', (p, me) => {
  const m = needMoment(p.nMoment, me);
  forwards.push({ mid: m.id, uid: me.id, type: str(p.nTagType), to: str(p.targetUid || p.nTagUid), t: now() });
  return true;
});
L('moment/del', (p, me) => {
  for (const id of [].concat(p.ids || [])) {
    const m = moments.get(int(id));
    need(m, '动态不存在或已删除');
    need(m.uid === me.id, '只能删除自己的动态');
    moments.delete(m.id);
  }
  return true;
});
L('moment/like/give', (p, me) => {
  const l = likers(needMoment(p.momentId, me));
  if (!l.includes(me.id)) likes.set(int(p.momentId), l.concat(me.id));
  return true;
});
L('moment/like/cancel', (p, me) => {
  likes.set(int(p.momentId), likers(needMoment(p.momentId, me)).filter(x => x !== me.id));
  return true;
});
P('moment/like/queryMomentsLikes', (p, me) => paged(likers(needMoment(p.momentId, me)).slice().reverse().map(id => simple(U(id), me)), p));
const replyView = (r, me) => ({ id: r.id, content: r.text, nComment: str(r.cid), nMoment: str(r.mid), replyTime: fmt(r.t), replyUser: simple(U(r.uid), me), beReplyUser: simple(U(r.to), me) });
const commentView = (c, me) => {
  const rs = replies.filter(r => r.cid === c.id);
  return {
    id: c.id, comment: c.text, commentUid: c.uid, momentId: c.mid, nTag: c.mid, tagType: c.tagType, tagUid: c.tagUid, replayCnt: rs.length,
    publishTime: fmt(c.t), commentUser: simple(U(c.uid), me), beCommentUser: simple(U(c.tagUid), me), replies: rs.slice(0, 2).map(r => replyView(r, me)),
  };
};
P('moment/comment/list', (p, me) => paged(comments.filter(c => c.mid === int(p.momentId)).sort(byNew).map(c => commentView(c, me)), p));
L('moment/comment/comment', (p, me) => {
  const m = needMoment(p.momentId, me);
  need(str(p.comment).trim(), '评论内容不能为空');
  const c = { id: nid(), mid: m.id, uid: me.id, text: str(p.comment), tagType: int(p.tagType), tagUid: int(p.tagUid) || m.uid, t: now() };
  comments.push(c);
  return commentView(c, me);
});
L('moment/comment/reply', (p, me) => {
  const c = comments.find(x => x.id === int(p.nComment));
  need(c && moments.has(c.mid), '评论不存在或已删除');
  need(str(p.content).trim(), '回复内容不能为空');
  const r = { id: nid(), cid: c.id, mid: c.mid, uid: me.id, to: int(p.beReplyUser) || c.uid, text: str(p.content), t: now() };
  replies.push(r);
  return { beReplyUser: r.to, nComment: str(c.id), nMoment: str(c.mid), content: r.text };
});
P('moment/comment/listReplies', (p, me) => paged(replies.filter(r => r.cid === int(p.commentId)).map(r => replyView(r, me)), p));
L('moment/report/add', (p, me) => {
  const m = needMoment(p.momentId, me);
  need(!reports.some(r => r.mid === m.id && r.uid === me.id), '您已举报过该动态');
  reports.push({ mid: m.id, uid: me.id, reason: str(p.reason), type: int(p.reportType), t: now() });
  return true;
});

// topics
const topicMoments = t => [...moments.values()].filter(m => m.topics.includes(t.id));
function topicView(t, me) {
  const ms = topicMoments(t);
  return {
    id: t.id, name: t.name, topicName: t.name, desc: t.desc, urls: t.urls, momentCnt: ms.length, part: me && joins.has(t.id + ':' + me.id) ? 1 : 0,
    likeCnt: ms.reduce((s, m) => s + likers(m).length, 0), currLike: !!me && ms.some(m => likers(m).includes(me.id)),
  };
}
const heat = t => topicMoments(t).length * 2 + [...joins].filter(k => k.startsWith(t.id + ':')).length;
const hot = () => [...topics.values()].sort((a, b) => heat(b) - heat(a) || a.id - b.id);
const needTopic = id => need(topics.get(int(id)), '话题不存在');
P('topic/getHotTopic', (p, me) => {
  const list = hot().map(t => topicView(t, me));
  return p.page || p.pageNum ? paged(list, p) : list;
});
P('topic/getClsTopics', (p, me) => paged(hot().filter(t => !p.clsId || t.cls == p.clsId).map(t => topicView(t, me)), p));
P('topic/getExcitingTopic', (p, me) => hot().filter(t => t.exciting).map(t => topicView(t, me)));
P('topic/getTopicCls', () => D.topicCates);
P('topic/searchTopic', (p, me) => hot().filter(t => t.name.includes(str(p.keyword).trim())).map(t => topicView(t, me)));
P('topic/getTopicDetail topic/getTopic', (p, me) => topicView(needTopic(p.topicId), me));
L('topic/joinTopic', (p, me) => { joins.add(needTopic(p.topicId).id + ':' + me.id); return true; });
L('topic/cancelJoinTopic', (p, me) => { joins.delete(needTopic(p.topicId).id + ':' + me.id); return true; });
L('topic/addTopic', (p, me) => {
  need(![...topics.values()].some(t => t.name === str(p.topicName).trim()), '话题已存在');
  return topicView(topicByName(p.topicName, me), me);
});
L('topic/my', (p, me) => paged(hot().filter(t => joins.has(t.id + ':' + me.id)).map(t => topicView(t, me)), p));

// games
const playing = g => [...rooms.values()].filter(r => r.game === g.id).reduce((s, r) => s + r.players.length, 0);
const gameView = (g, me) => ({
  id: g.id, name: g.name, starDate: g.starDate, urls: g.urls, labels: g.labels, userCnt: playing(g),
  orderCnt: [...subs].filter(k => k.startsWith(g.id + ':')).length, orderFlag: me && subs.has(g.id + ':' + me.id) ? 1 : 0,
});
const gameList = (me, pick = () => true) => [...games.values()].filter(pick).map(g => gameView(g, me));
const needGame = id => need(games.get(str(id)), '游戏不存在');
P('home/adv', () => D.banners);
P('home/advClick', (p, me) => { advClicks.push({ adv: int(p.nAdv), uid: me ? me.id : 0, t: now() }); return true; });
P('game/list/homeGame', (p, me) => ({ hots: gameList(me, g => g.hot), recs: gameList(me, g => g.rec), trys: gameList(me, g => g.try) }));
P('game/list/page', (p, me) => paged(gameList(me), p));
P('game/list/games', (p, me) => paged(gameList(me, g => !p.cls || g.cls === str(p.cls)), p));
P('game/list/search', (p, me) => paged(gameList(me, g => g.name.includes(str(p.content).trim())), p));
P('game/list/cls', () => D.gameCates);
P('game/detail/gameDtl', (p, me) => {
  const g = needGame(p.id);
  return {
    id: int(g.id), sname: g.name, ncls: g.ncls, popularity: g.popularity, userCnt: playing(g), labels: g.labels, urls: g.urls, sdesc: g.sdesc,
    sdev: g.sdev, sdevDesc: g.sdevDesc, side: g.side, sh5Url: g.sh5Url, topicDtos: (g.topics || []).map(id => topics.get(id)).filter(Boolean).map(t => topicView(t, me)),
    gamesDtos: gameList(me, x => x.cls === g.cls && x.id !== g.id),
  };
});
L('game/subscribe/add', (p, me) => { subs.add(needGame(p.nGame).id + ':' + me.id); return true; });
L('game/subscribe/del', (p, me) => { subs.delete(needGame(p.nGame).id + ':' + me.id); return true; });
P('game/conf/queryModel', () => D.modes);

// game rooms
const roomOf = uid => [...rooms.values()].find(r => r.players.some(x => x.uid === uid));
const needRoom = id => need(rooms.get(int(id)), '房间不存在或已解散');
const player = x => Object.assign(simple(U(x.uid)), { status: x.status, nteamNo: str(x.team) });
function roomView(r, me) {
  const g = games.get(r.game), md = D.modes.find(m => m.id === r.mode);
  return {
    id: str(r.id), dCreation: fmt(r.t), nCurrPerson: str(r.players.length), nPerson: str(r.nPerson), nStatus: r.status, nGame: r.game, nType: str(r.type),
    sGameName: g ? g.name : '', sName: r.name, sPwd: me && me.id === r.owner ? r.pwd : '', sRoomNum: r.num, nGround: str(r.ground),
    chatGroupId: 'GAMEROOM_CHAT_' + r.id, nOwner: simple(U(r.owner)), nGameMode: r.mode, person: r.players.map(player), nTeam: md ? md.nTeam : 0,
  };
}
function roomEvent(r, action, players, extra = []) {
  const msg = JSON.stringify({ nroom: str(r.id), action, player: players.map(player) });
  emitTo(r.players.map(x => x.uid).concat(extra), '/game/room/status', msg);
}
function teamOf(r) {
  const md = D.modes.find(m => m.id === r.mode);
  if (!md || !md.nTeam) return '';
  const cnt = k => r.players.filter(x => x.team === k).length;
  let best = 1;
  for (let k = 2; k <= md.nTeam; k++) if (cnt(k) < cnt(best)) best = k;
  return best;
}
function leave(r, uid) {
  const x = r.players.find(y => y.uid === uid);
  if (!x) return;
  r.players = r.players.filter(y => y !== x);
  if (!r.players.length) rooms.delete(r.id);
  else if (r.owner === uid) { r.owner = r.players[0].uid; r.players[0].status = 'ready'; }
  roomEvent(r, 'joinOut', [Object.assign({}, x, { status: 'wait' })], [uid]);
}
function enter(r, me) {
  if (r.players.some(x => x.uid === me.id)) return;
  need(r.status !== '2', '游戏已开始');
  need(r.players.length < r.nPerson, '房间已满');
  const old = roomOf(me.id);
  if (old) leave(old, me.id);
  const x = { uid: me.id, status: 'wait', team: teamOf(r) };
  r.players.push(x);
  roomEvent(r, 'join', [x]);
}
function createRoom(me, p) {
  const g = needGame(p.nGame), md = D.modes.find(m => m.id === int(p.nGameMode)) || D.modes[0];
  need(str(p.sName).trim(), '请输入房间名称');
  need(str(p.nType) !== '1' || str(p.sPwd), '请输入房间密码');
  const old = roomOf(me.id);
  if (old) leave(old, me.id);
  const id = nid();
  const r = { id, game: g.id, name: str(p.sName).trim(), type: int(p.nType), pwd: str(p.sPwd), mode: md.id, nPerson: int(p.nPerson) || int(md.nPerson) || 6, owner: me.id, players: [], status: '1', ground: nid(), t: now(), num: String(100000 + id) };
  rooms.set(id, r);
  r.players.push({ uid: me.id, status: 'ready', team: teamOf(r) });
  return r;
}
const ownRoom = (p, me) => { const r = needRoom(p.roomId); need(r.owner === me.id, '只有房主可以操作'); return r; };
const inRoom = (p, me) => { const r = needRoom(p.roomId); const x = r.players.find(y => y.uid === me.id); need(x, '您不在该房间中'); return [r, x]; };
L('game/gameRoom/create', (p, me) => roomView(createRoom(me, p), me));
P('game/gameRoom/queryGameRooms', (p, me) => {
  const modes = str(p.nGameMode).split(',').filter(x => x).map(Number);
  const list = [...rooms.values()].filter(r => r.type !== 1 && (!p.nGame || r.game === str(p.nGame)) && (!modes.length || modes.includes(r.mode)));
  return paged(list.sort((a, b) => (a.status > b.status) - (a.status < b.status) || b.t - a.t).map(r => roomView(r, me)), p);
});
P('game/gameRoom/getRoom', (p, me) => roomView(needRoom(p.id), me));
L('game/gameRoom/joinRoom', (p, me) => { enter(needRoom(p.roomId), me); return true; });
L('game/gameRoom/joinOutRoom', (p, me) => { leave(inRoom(p, me)[0], me.id); return true; });
L('game/gameRoom/kickOutRoom', (p, me) => {
  const r = ownRoom(p, me);
  need(int(p.uid) !== me.id, '不能踢出自己');
  need(r.players.some(x => x.uid === int(p.uid)), '该用户不在房间中');
  leave(r, int(p.uid));
  return true;
});
const setReady = (p, me, status) => {
  const [r, x] = inRoom(p, me);
  need(r.owner !== me.id, '房主无需准备');
  need(r.status !== '2', '游戏已开始');
  x.status = status;
  roomEvent(r, status === 'ready' ? 'ready' : 'unReady', [x]);
  return true;
};
L('game/gameRoom/ready', (p, me) => setReady(p, me, 'ready'));
L('game/gameRoom/unReady', (p, me) => setReady(p, me, 'wait'));
L('game/gameRoom/play', (p, me) => {
  const r = ownRoom(p, me);
  need(r.status !== '2', '游戏已开始');
  need(r.players.every(x => x.status === 'ready'), '有人未准备');
  r.status = '2';
  roomEvent(r, 'playing', r.players);
  return true;
});
L('game/gameRoom/matchRoom', (p, me) => {
  const g = needGame(p.nGame), cur = roomOf(me.id);
  if (cur && cur.game === g.id && cur.status !== '2') return roomView(cur, me);
  const r = [...rooms.values()].filter(x => x.game === g.id && x.type !== 1 && x.status !== '2' && x.players.length < x.nPerson).sort((a, b) => b.players.length - a.players.length)[0];
  if (r) { enter(r, me); return roomView(r, me); }
  return roomView(createRoom(me, { nGame: g.id, sName: me.sNickName + '的房间', nType: 0 }), me);
});
L('game/gameRoom/getUserRunningGame', (p, me) => {
  const r = roomOf(me.id);
  return r && r.status === '2' ? { ngame: r.game, nground: str(r.ground), nroom: str(r.id) } : null;
});
P('game/gameRoom/userOnline', p => str(p.uids).split(',').filter(x => int(x)).map(x => ({ uid: int(x), online: online(x) })));

// game invites
function inviteView(v) {
  const u = U(v.from), g = games.get(v.game);
  return Object.assign(userView(u), {
    id: v.id, uid: u.id, headImg: u.sPhoto, userNickname: u.sNickName, nRoom: str(v.room), nGame: v.game, nInviter: str(u.id),
    sGameName: g.name, sGameCoverUrl: g.urls[0].url, sGameH5Url: g.sh5Url,
  });
}
function sendInvite(me, gameId, roomId, type, uid, reason) {
  const to = needUser(uid), r = needRoom(roomId), g = needGame(gameId || r.game);
  need(to.id !== me.id, '不能邀请自己');
  need(r.players.some(x => x.uid === me.id), '您不在该房间中');
  need(!r.players.some(x => x.uid === to.id), '对方已在房间中');
  need((mutes.get(to.id + '<' + me.id) || 0) < now(), '对方暂时不接收您的邀请');
  const v = { id: nid(), from: me.id, to: to.id, game: g.id, room: r.id, type: str(type), reason: str(reason), state: '', t: now() };
  invites.set(v.id, v);
  emitTo([to.id], '/game/invite/status', inviteView(v));
  return inviteView(v);
}
function processInvite(me, id, type, reason, refuseTime) {
  const v = invites.get(int(id));
  need(v && v.to === me.id, '邀请不存在');
  need(!v.state, '邀请已处理');
  need(['0', '1', '2'].includes(str(type)), '参数错误');
  if (str(type) === '1') needRoom(v.room);
  Object.assign(v, { state: str(type), reason: str(reason) });
  if (int(refuseTime) && str(type) !== '1') mutes.set(me.id + '<' + v.from, now() + int(refuseTime) * 1000);
  return true;
}
L('game/gameInvite/send', (p, me, a) => sendInvite(me, a[0], a[1], a[2], a[3], a[4]));
L('game/gameInvite/process', (p, me, a) => processInvite(me, a[0], a[1], a[2], p.refuseTime));
L('game/gameInviteRecord/invitePartner', (p, me) => sendInvite(me, p.nGame, p.roomId, p.type, p.uid, p.reason));
L('game/gameInviteRecord/accept', (p, me) => processInvite(me, p.id, p.type, p.reason, p.refuseTime));

// wallet, recharge, VIP, cash-out
L('wallet/get', (p, me) => walletView(me));
L('wallet/trade/list', (p, me) => paged(trades.filter(x => x.uid === me.id && x.cate === (p.cate || 'gold')).sort(byNew)
  .map(x => ({ id: x.id, uid: x.uid, num: x.num, point: x.point, sourceDesc: x.sourceDesc, transDate: fmt(x.t) })), p));
L('wallet/bindAccount', (p, me) => {
  need(['wx', 'zfb'].includes(p.type), '参数错误');
  need(str(p.account).trim(), '请输入账号');
  need(str(p.name).trim(), '请输入真实姓名');
  need(!me.sName || me.sName === str(p.name).trim(), '姓名与实名认证信息不一致');
  me.wallet[p.type] = str(p.account).trim();
  return true;
});
L('wallet/unbindAccount', (p, me) => {
  need(['wx', 'zfb'].includes(p.type) && me.wallet[p.type], '尚未绑定');
  useCode(me.sPhone, p.vCode);
  me.wallet[p.type] = '';
  if (p.type === 'wx') delete me.third.wx;
  return walletView(me);
});
function order(me, kind, p, way, desc) {
  const o = { orderNo: fmt(now()).replace(/\D/g, '') + crypto.randomInt(1e5, 1e6), uid: me.id, kind, num: p.num, type: p.type, level: p.level, amount: str(p.amount), way, desc, paid: false, t: now() };
  orders.set(o.orderNo, o);
  const nonce = crypto.randomBytes(8).toString('hex'), ts = String(Math.floor(now() / 1000));
  const body = way === '1'
    ? JSON.stringify({ appid: 'wx-stand-in', partnerid: 'stand-in', prepayid: 'wx' + o.orderNo, noncestr: nonce, timestamp: ts, package: 'Sign=WXPay', payType: 'app', signType: 'MD5', sign: crypto.createHash('md5').update(o.orderNo + nonce).digest('hex') })
    : `app_id=stand-in&method=alipay.trade.app.pay&charset=utf-8&timestamp=${ts}&biz_content=${encodeURIComponent(JSON.stringify({ out_trade_no: o.orderNo, total_amount: (int(p.amount) / 100).toFixed(2), subject: desc }))}`;
  return { orderNo: o.orderNo, body, prepayId: way === '1' ? 'wx' + o.orderNo : null };
}
L('pay/recharge', (p, me) => {
  const cate = { 1: 'gold', 2: 'diamond' }[p.type];
  need(cate && +p.num > 0 && +p.amount > 0, '参数错误');
  const desc = `充值${cate === 'gold' ? '金币' : '钻石'}`;
  if (str(p.way) !== '3') return order(me, 'recharge', p, str(p.way), desc);
  move(me, 'balance', -Math.ceil(+p.amount / 100), desc);
  const o = { orderNo: String(nid()), uid: me.id, kind: 'recharge', num: p.num, type: p.type, amount: str(p.amount), way: '3', desc, paid: true, t: now() };
  credit(me, o);
  orders.set(o.orderNo, o);
  return { orderNo: o.orderNo, body: o.orderNo };
});
// a paid order's goods: a recharge's gold or diamonds (hundredths), a VIP level for its period
function credit(me, o) {
  if (o.kind === 'vip') {
    const m = D.members[int(o.level)], from = memberType(me) ? me.member.expire : now();
    me.member = { level: m.nLevel, expire: from + m.nValidity * DAY };
    return;
  }
  move(me, o.type == 2 ? 'diamond' : 'gold', o.type == 2 ? Math.round(+o.num * 100) : Math.round(+o.num), o.desc);
}
L('pay/buyVip', (p, me) => {
  need(D.members[int(p.level)], '会员套餐不存在');
  return order(me, 'vip', p, str(p.payWay), D.members[int(p.level)].sName);
});
L('pay/appCallback', (p, me) => {
  const o = [...orders.values()].find(x => x.uid === me.id && x.way !== '3' && str(p.payInfo).includes(x.orderNo));
  need(o, '订单不存在');
  if (!o.paid) { o.paid = true; credit(me, o); }
  return { orderNo: o.orderNo, paid: o.paid };
});
const wayName = w => str(w) === '1' ? '微信' : '支付宝';
L('pay/wdMoney', (p, me) => {
  const amount = +p.nAmount;
  need(Number.isInteger(amount) && amount > 0, '请输入正确的金额');
  need(amount >= 100, '最低提现金额为100元');
  need(me.wallet[str(p.sWay) === '1' ? 'wx' : 'zfb'], `请先绑定${wayName(p.sWay)}`);
  move(me, 'balance', -Math.ceil(amount / 0.8), '提现');
  const c = { caseId: String(nid()), uid: me.id, amount, way: str(p.sWay), state: 0, t: now() };
  cashouts.push(c);
  return c.caseId;
});
L('order/cashProgress', (p, me) => {
  const c = cashouts.filter(x => x.uid === me.id).pop();
  if (!c) return [];
  const mk = (state, stateText, t) => ({ caseId: int(c.caseId), uid: me.id, desc: `${c.amount}元`, way: wayName(c.way), state, stateText, stateDate: t ? fmt(t).slice(5, 16) : '' });
  return [mk(0, `${c.amount}元提现申请已提交`, c.t), mk(1, '处理中，预计1-5个工作日到账', c.t), mk(4, `${wayName(c.way)}到账`)];
});
L('pay/queryWdMoney', (p, me) => paged(cashouts.filter(x => x.uid === me.id).slice().reverse()
  .map(c => ({ caseId: c.caseId, dWdDate: fmt(c.t), nAmount: str(c.amount), nState: c.state, sWay: int(c.way) })), p));

// gifts and props
const needGift = id => need(D.gifts.find(g => g.id === int(id)), '礼物不存在');
const addInv = (u, key, n) => { u.inv[key] = (u.inv[key] || 0) + n; };
P('gift/get', p => paged(D.gifts, p));
L('gift/give', (p, me) => {
  const g = needGift(p.id), to = needUser(p.tagUid), num = Math.max(1, int(p.num));
  need(to.id !== me.id, '不能给自己送礼物');
  move(me, 'gold', -g.nDisPrice * num, `赠送${g.sName}`);
  addInv(to, 'g' + g.id, num);
  const m = int(p.tagType) === 0 && moments.get(int(p.tag));
  if (m) m.gifts += num;
  giftLog.push({ id: nid(), gift: g.id, from: me.id, to: to.id, num, src: int(p.tagType), srcId: int(p.tag), t: now() });
  return true;
});
L('im/gift/give', (p, me) => {
  const g = needGift(p.id), to = needUser(p.tagUid), num = Math.max(1, int(p.num));
  need(to.id !== me.id, '不能给自己送礼物');
  move(me, 'gold', -g.nDisPrice * num, `赠送${g.sName}`);
  const claimId = String(nid());
  giftClaims.set(claimId, { gift: g.id, from: me.id, to: to.id, num, claimed: false });
  giftLog.push({ id: nid(), gift: g.id, from: me.id, to: to.id, num, src: 2, srcId: int(claimId), t: now() });
  return { claimId, gold: str(me.wallet.gold) };
});
L('im/gift/claim', (p, me) => {
  const c = giftClaims.get(str(p.claimId));
  need(c, '礼物不存在');
  need(c.to === me.id, '这不是送给你的礼物');
  need(!c.claimed, '礼物已领取');
  c.claimed = true;
  addInv(me, 'g' + c.gift, c.num);
  return true;
});
L('prop/getStores', (p, me) => Object.entries(me.inv).filter(([, n]) => n > 0).map(([k, n]) => {
  const id = int(k.slice(1)), x = k[0] === 'p' ? D.props.find(y => y.id === id) : D.gifts.find(y => y.id === id);
  return k[0] === 'p' ? Object.assign({}, x, { nNum: n })
    : { id, cls: 0, clsDesc: '礼物', sClsName: x.sClsName, sName: x.sName, sUrls: x.sUrls, price: x.nDisPrice, nNum: n };
}));
L('gift/getGiveDtl', (p, me) => paged(giftLog.filter(x => x.from === me.id || x.to === me.id).sort(byNew).map(x => {
  const g = D.gifts.find(y => y.id === x.gift), mine = x.to === me.id, other = U(mine ? x.from : x.to);
  return {
    id: x.id, nProp: g.id, nPropDesc: g.sName, nNum: x.num, nSrc: x.src, nSrcId: x.srcId, nTagUid: other.id, nType: mine ? 1 : 0, nUid: me.id,
    sNick: me.sNickName, sTagNick: other.sNickName, dDate: fmt(x.t), sUrls: g.sUrls,
  };
}), p));

// red packets (amounts in diamond hundredths)
function split(total, n, random) {
  const a = [];
  let left = total;
  for (let i = n; i > 1; i--) {
    const x = random ? Math.min(left - (i - 1), Math.max(1, Math.floor(Math.random() * (left / i) * 2))) : Math.floor(total / n);
    a.push(x);
    left -= x;
  }
  return a.concat(left);
}
function settle(k) { // 24 hours after sending, what is left goes back to the sender
  if (k.parts.length && now() - k.t > DAY) {
    move(U(k.from), 'diamond', k.parts.reduce((s, x) => s + x, 0), '红包退回');
    k.parts = [];
  }
  return k;
}
function givePkg(me, p, num, cls, to) {
  const amount = int(p.amount);
  need(amount > 0, '请输入正确的数量');
  need(num > 0 && num <= 100, '红包个数为1-100个');
  const total = amount * num;
  const k = { id: nid(), from: me.id, to, cls, desc: str(p.desc).trim() || '恭喜发财，大吉大利', total, num, parts: split(total, num, cls === '1' && num > 1), claims: [], t: now() };
  move(me, 'diamond', -total, to ? '发出红包' : '发出群红包');
  pkgs.set(k.id, k);
  return { id: str(k.id), cls, desc: k.desc, amount: str(total), diamond: str(me.wallet.diamond) };
}
L('im/redpkg/givePerson', (p, me) => {
  const to = needUser(p.tagUid);
  need(to.id !== me.id, '不能给自己发红包');
  return givePkg(me, p, 1, '0', to.id);
});
L('im/redpkg/giveGroup', (p, me) => givePkg(me, p, int(p.num), str(p.cls) === '2' ? '2' : '1', 0));
L('im/redpkg/claim', (p, me) => {
  const k = pkgs.get(int(p.claimId));
  need(k, '红包不存在');
  need(k.to ? k.to === me.id : k.from !== me.id, '这不是给你的红包');
  need(!k.claims.some(c => c.uid === me.id), '你已领取过该红包');
  need(now() - settle(k).t <= DAY, '红包已过期');
  need(k.parts.length, '红包已被领完');
  const amount = k.parts.shift();
  k.claims.push({ id: nid(), uid: me.id, amount, t: now() });
  move(me, 'diamond', amount, '领取红包');
  return amount;
});
const claimInfo = (k, c) => {
  const from = U(k.from), to = U(c.uid);
  return { id: str(c.id), claimDate: Math.floor(c.t / 1000), nNum: 1, nAmount: c.amount, nUid: str(from.id), nTagUid: str(to.id), sNick: from.sNickName, sTagNick: to.sNickName, sTagPhoto: to.sPhoto };
};
L('im/redpkg/getDtl', (p, me) => {
  const k = pkgs.get(int(p.pkgId));
  need(k, '红包不存在');
  settle(k);
  const from = U(k.from);
  return {
    dSendDate: fmt(k.t), nAmount: str(k.total), nNum: str(k.num), nClaimNum: str(k.claims.length), nNick: from.sNickName, nPhoto: from.sPhoto,
    sDesc: k.desc, uid: str(from.id), dtls: k.claims.map(c => claimInfo(k, c)),
  };
});
const received = (me, y) => [...pkgs.values()].flatMap(k => k.claims.filter(c => c.uid === me.id && year(c.t, y)).map(c => [k, c]));
const sent = (me, y) => [...pkgs.values()].filter(k => k.from === me.id && year(k.t, y)).map(settle);
L('im/redpkg/receiveList', (p, me) => paged(received(me, p.year).sort((a, b) => b[1].t - a[1].t).map(([k, c]) => claimInfo(k, c)), p));
L('im/redpkg/sendList', (p, me) => paged(sent(me, p.year).sort(byNew).map(k => ({
  id: str(k.id), claimDate: Math.floor(k.t / 1000), nNum: k.num, nAmount: k.total, nUid: str(me.id), nTagUid: str(k.to || ''),
  sNick: k.to ? U(k.to).sNickName : '群红包', sTagNick: k.to ? U(k.to).sNickName : '', sTagPhoto: k.to ? U(k.to).sPhoto : '',
})), p));
L('im/redpkg/getReceiveCnt', (p, me) => { const l = received(me, p.year); return { uid: str(me.id), num: l.length, totalAmount: l.reduce((s, [, c]) => s + c.amount, 0) }; });
L('im/redpkg/getSendCnt', (p, me) => { const l = sent(me, p.year); return { uid: str(me.id), num: l.length, totalAmount: l.reduce((s, k) => s + k.total, 0) }; });

// uploads: sign, then PUT the bytes to ossUrl; served back from /files/
L('sys/oss/sign', (p, me) => {
  const ext = (path.extname(str(p.fileName)).match(/^\.[\w]{1,5}$/) || ['.jpg'])[0];
  const key = `${me.id}/${crypto.randomBytes(8).toString('hex')}${ext}`;
  files.set(key, null);
  return { ossUrl: `${BASE}/oss/${key}`, url: `${BASE}/files/${key}` };
});

// ---------- HTTP ----------
function parseQuery(q, plus) {
  const o = {};
  for (const part of q.split('&')) {
    if (!part) continue;
    const i = part.indexOf('='), k = i < 0 ? part : part.slice(0, i);
    let v = i < 0 ? '' : part.slice(i + 1);
    if (plus) v = v.replace(/\+/g, ' ');
    try { v = decodeURIComponent(v); } catch (e) { /* keep as sent */ }
    o[k] = v;
  }
  return o;
}
const send = (res, code, body, type = 'application/json; charset=utf-8') => { res.writeHead(code, { 'Content-Type': type }); res.end(body); };
const reply = (res, code, flag, msg, model) => send(res, code, JSON.stringify({ flag, msg, model: model === undefined ? null : model }));
const mime = { '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.gif': 'image/gif', '.webp': 'image/webp', '.mp4': 'video/mp4' };

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    const raw = req.url, qi = raw.indexOf('?');
    const pathname = qi < 0 ? raw : raw.slice(0, qi), query = parseQuery(qi < 0 ? '' : raw.slice(qi + 1), false), buf = Buffer.concat(chunks);
    let m;
    if ((m = pathname.match(/^\/oss\/(.+)$/)) && files.has(m[1]) && ['PUT', 'POST'].includes(req.method)) {
      files.set(m[1], buf);
      return send(res, 200, '{}');
    }
    if ((m = pathname.match(/^\/files\/(.+)$/)) && files.get(m[1])) return send(res, 200, files.get(m[1]), mime[path.extname(m[1])] || 'application/octet-stream');
    if (!(m = pathname.match(/^\/(?:api|game-api)\/(.*)$/))) return reply(res, 404, '404', '接口不存在');
    let name = m[1].split('/').map(s => { try { return decodeURIComponent(s); } catch (e) { return s; } }).join('/');
    const args = [];
    while (!routes[name] && name.includes('/')) { args.unshift(name.slice(name.lastIndexOf('/') + 1)); name = name.slice(0, name.lastIndexOf('/')); }
    const r = routes[name];
    if (!r) return reply(res, 404, '404', '接口不存在');
    let p = query;
    const type = str(req.headers['content-type']);
    try {
      if (type.includes('json') && buf.length) p = Object.assign({}, query, JSON.parse(buf.toString('utf8')));
      else if (type.includes('x-www-form-urlencoded')) p = Object.assign({}, query, parseQuery(buf.toString('utf8'), true));
    } catch (e) { return reply(res, 400, '400', '参数错误'); }
    for (const k of Object.keys(p)) if (p[k] === 'null') p[k] = '';
    const me = U(tokens.get(str(req.headers.token || query.token)));
    if (r.auth && !me) return reply(res, 200, '401', '登录已失效，请重新登录');
    try {
      reply(res, 200, '0', '', r.fn(p, me, args, req));
    } catch (e) {
      if (!(e instanceof BizError)) console.error(name, e);
      reply(res, 200, '1', e instanceof BizError ? e.message : '服务器开小差了，请稍后再试');
    }
  });
});

// ---------- socket.io: namespace /GAME_ROOM_NAMESPACE, query token= ----------
const io = new Server(server, { cors: { origin: '*' } });
io.of('/GAME_ROOM_NAMESPACE').use((s, next) => {
  const u = U(tokens.get(str(s.handshake.query.token || (s.handshake.auth || {}).token)));
  if (!u) return next(new Error('登录已失效，请重新登录'));
  s.data.uid = u.id;
  next();
}).on('connection', s => {
  const set = conns.get(s.data.uid) || new Set();
  conns.set(s.data.uid, set.add(s));
  s.on('disconnect', () => set.delete(s));
});

server.listen(PORT, () => console.log(`listening on ${PORT}`));
