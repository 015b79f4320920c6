// Parse server for the app on this machine, in place of the hosted Parse service: parse-server on
// PostgreSQL. In front of it, POST /parse/push stands in for the hosted push service: it finds the
// installations that the push is for, records the push (where, channels, data, and those
// installations and their users) and answers as that service does; GET /pushes lists them.
const express = require('express');
const { ParseServer, FileSystemAdapter } = require('parse-server');
const { PostgresStorageAdapter } = require('parse-server/lib/Adapters/Storage/Postgres/PostgresStorageAdapter');

// Conditions asked as the hosted service (MongoDB) answers them. It reads {list: value} as "the list
// holds value"; parse-server's PostgreSQL adapter compares the whole column instead, so such
// conditions are asked as $all. And $ne on a field that no row holds matches every row there;
// PostgreSQL has no such column and matches none, so the condition is left out.
function asHosted(schema, where) {
  for (const [key, value] of Object.entries(where || {})) {
    if (key === '$or' || key === '$and') value.forEach((part) => asHosted(schema, part));
    else if (schema.fields[key]?.type === 'Array' && ['string', 'number'].includes(typeof value)) where[key] = { $all: [value] };
    else if (!schema.fields[key] && Object.keys(value || {}).join() === '$ne') delete where[key];
  }
  return where;
}
// An add appends its objects to the stored list in order, repeats too, as on the hosted service;
// parse-server's PostgreSQL function for it takes the stored list as a set, which loses both.
require('parse-server/lib/Adapters/Storage/Postgres/sql').array.add = `CREATE OR REPLACE FUNCTION array_add("array" jsonb, "values" jsonb)
  RETURNS jsonb LANGUAGE sql IMMUTABLE STRICT AS $function$ SELECT "array" || "values"; $function$;`;
for (const method of ['find', 'count']) {
  const original = PostgresStorageAdapter.prototype[method];
  PostgresStorageAdapter.prototype[method] = function (className, schema, where, ...rest) {
    return original.call(this, className, schema, asHosted(schema, where), ...rest);
  };
}

const port = Number(process.env.PARSE_PORT || 1337);
const appId = 'YOUR_PARSE_APPLICATION_ID';
const masterKey = 'local-master-key';
const serverURL = `http://127.0.0.1:${port}/parse`;
const pushes = [];

async function main() {
  const parseServer = new ParseServer({
    databaseURI: process.env.DATABASE_URI,
    appId,
    clientKey: 'local-client-key',
    masterKey,
    serverURL,
    enforcePrivateUsers: false,
    // the app finds users by e-mail (sign-in, drip e-mails), as the hosted service allowed
    protectedFields: { _User: { '*': [] } },
    protectedFieldsOwnerExempt: false,
    allowClientClassCreation: true,
    fileUpload: { enableForPublic: true },
    filesAdapter: new FileSystemAdapter(),
    logLevel: 'warn',
    // The app asks for users whose blockedUsers list does not hold someone. The hosted service
    // (MongoDB) counts a missing list as not holding anyone; PostgreSQL needs the list to exist.
    cloud: (Parse) => {
      Parse.Cloud.beforeSave(Parse.User, (request) => {
        if (request.object.get('blockedUsers') === undefined) request.object.set('blockedUsers', []);
      });
    },
  });
  await parseServer.start();

  const app = express();
  app.post('/parse/push', express.json({ type: () => true }), async (req, res) => {
    const { where, channels, data } = req.body;
    const query = channels ? { ...(where || {}), channels: { $in: channels } } : where || {};
    const found = await fetch(`${serverURL}/installations?limit=1000&where=${encodeURIComponent(JSON.stringify(query))}`, {
      headers: { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey },
    }).then((answer) => answer.json());
    const installations = found.results || [];
    pushes.push({
      where, channels, data, time: new Date().toISOString(),
      installations: installations.map((installation) => installation.installationId),
      users: installations.filter((installation) => installation.user).map((installation) => installation.user.objectId),
    });
    res.json({ result: true });
  });
  app.get('/pushes', (req, res) => res.json(pushes));
  app.use('/parse', parseServer.app);
  app.listen(port, '127.0.0.1', () => console.log(`Parse server on ${serverURL}`));
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
