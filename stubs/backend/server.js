// Replacement, on this machine, for the app's legacy REST backend (bookings, and the ratings and
// profiles that the migration reads) and for the e-mail API that the chat's drip campaign posts to.
// No dependencies. It keeps what it is sent and answers from that store:
//   POST /store            {profiles: [...], ratings: {<userid>: [...]}, images: {<key>: <base64>}} gives it
//                          legacy data, and pictures for the legacy picture store and the Facebook stand-in
//   GET  /mobile/...       and POST /mobile/... the app's endpoints
//   GET  /<id>/picture     the picture of a Facebook id, as the Facebook stand-in's Graph host, a
//                          default one for an id that it was given none for
//   POST /api/1.0/messages/send-template.json  the e-mail API; GET /mails lists what was sent
const http = require('http');
const { URL, URLSearchParams } = require('url');

const port = Number(process.env.BACKEND_PORT || 8088);
const parseUrl = process.env.PARSE_URL || 'http://127.0.0.1:1337/parse';
const store = { bookings: [], profiles: [], ratings: {}, images: {}, mails: [] };
// What the Graph host gives an account that has no picture of its own: one of a single grey, 100x100 PNG.
const defaultPicture = 'iVBORw0KGgoAAAANSUhEUgAAAGQAAABkCAIAAAD/gAIDAAAAnklEQVR42u3QMQEAAAwCIPuHMKsV9u2BCKScRYEsWbJkyZKlQJYsWbJkyVIgS5YsWbJkKZAlS5YsWbIUyJIlS5YsWQpkyZIlS5YsBbJkyZIlS5YCWbJkyZIlS4EsWbJkyZKlQJYsWbJkyVIgS5YsWbJkKZAlS5YsWbIUyJIlS5YsWQpkyZIlS5YsBbJkyZIlS5YCWbJkyZIlS4EsWd8G5KdX2fanQgoAAAAASUVORK5CYII=';

// The name and photo of a user, from the legacy profiles or else from the Parse server.
async function person(userId) {
  const profile = store.profiles.find((p) => p.userid === userId);
  if (profile) return { name: profile.name || '', photo: profile.photo || '' };
  try {
    const res = await fetch(`${parseUrl}/users/${encodeURIComponent(userId)}`, {
      headers: { 'X-Parse-Application-Id': 'YOUR_PARSE_APPLICATION_ID', 'X-Parse-Client-Key': 'local-client-key' },
    });
    if (res.ok) return { name: (await res.json()).name || '', photo: '' };
  } catch (e) {
    // no Parse server: the name stays empty
  }
  return { name: '', photo: '' };
}

// A booking as the given user sees it: link 1 incoming, 2 outgoing.
async function view(booking, me) {
  const outgoing = booking.userId === me;
  const other = outgoing ? booking.userIdOther : booking.userId;
  const { name, photo } = await person(other);
  return {
    dbId: booking.dbId, userId: me, userIdOther: other, nameOther: name, photoOther: photo,
    timeBookingIssued: booking.timeBookingIssued, timeBookingScheduled: booking.timeBookingScheduled,
    status: booking.status, link: outgoing ? 2 : 1, description: booking.description,
  };
}

const routes = {
  'POST /mobile/make_booking': async (p) => {
    const booking = {
      dbId: store.bookings.length + 1, userId: p.userId, userIdOther: p.userIdOther,
      timeBookingIssued: Date.now(), timeBookingScheduled: p.timeBookingScheduled ? Number(p.timeBookingScheduled) : null,
      status: 1, description: p.description || '',
    };
    store.bookings.push(booking);
    return { status: 200, message: 'Booking sent', bookings: [await view(booking, p.userId)] };
  },
  'GET /mobile/get_all_bookings': async (p) => {
    const mine = store.bookings.filter((b) => b.userId === p.userid || b.userIdOther === p.userid);
    return { status: 200, message: `${mine.length} bookings`, bookings: await Promise.all(mine.map((b) => view(b, p.userid))) };
  },
  'POST /mobile/edit_booking': async (p) => {
    const entity = JSON.parse(p.completeBookingEntity || '{}');
    const booking = store.bookings.find((b) => b.dbId === entity.dbId);
    if (!booking) return { status: 404, message: 'No such booking' };
    booking.status = entity.status;
    return { status: 200, message: 'Booking changed', bookings: [await view(booking, entity.userId)] };
  },
  'GET /mobile/get_ratings': async (p) => {
    const ratings = store.ratings[p.userid] || [];
    return { status: 200, message: `${ratings.length} ratings`, ratings };
  },
  'POST /mobile/get_all_profiles': async () => ({ status: '200', message: 'profiles', profiles: store.profiles }),
  'POST /store': async (p) => {
    store.profiles.push(...(p.profiles || []));
    Object.entries(p.ratings || {}).forEach(([id, list]) => { store.ratings[id] = (store.ratings[id] || []).concat(list); });
    Object.assign(store.images, p.images);
    return { status: 200, message: 'stored' };
  },
  'POST /api/1.0/messages/send-template.json': async (p) => {
    store.mails.push({ template: p.template_name, message: p.message, time: new Date().toISOString() });
    return p.message.to.map((to, i) => ({ email: to.email, status: 'sent', _id: `${store.mails.length}-${i}`, reject_reason: null }));
  },
  'GET /mails': async () => store.mails,
};

http.createServer((req, res) => {
  const url = new URL(req.url, `http://${req.headers.host}`);
  const route = routes[`${req.method} ${url.pathname}`];
  const facebookId = (url.pathname.match(/^\/([^/]+)\/picture$/) || [])[1];
  const image = store.images[url.pathname === '/mobile/serve_image' ? url.searchParams.get('blob-key') : facebookId]
    || (facebookId && defaultPicture);
  if (req.method === 'GET' && image) {
    res.writeHead(200, { 'Content-Type': 'application/octet-stream' });
    res.end(Buffer.from(image, 'base64'));
    return;
  }
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', async () => {
    if (!route) {
      res.writeHead(404, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify({ status: 404, message: `No ${req.method} ${url.pathname}` }));
      return;
    }
    try {
      // JSON bodies (store, e-mail API), form bodies (the app's POSTs, with their trailing &) or the query
      const params = body.trim().startsWith('{') ? JSON.parse(body)
        : Object.fromEntries(new URLSearchParams(body || url.search));
      res.writeHead(200, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify(await route(params)));
    } catch (e) {
      res.writeHead(400, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify({ status: 400, message: e.message }));
    }
  });
}).listen(port, '127.0.0.1', () => console.log(`Backend on http://127.0.0.1:${port}`));
