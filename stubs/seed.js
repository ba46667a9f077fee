// Prepares the stand-ins that stubs/start.sh runs: waits until they answer, creates the service's
// DynamoDB tables and seeds them from src/main/resources/dynamodb-tables.json, and stores the OCI
// secret with an RSA key made fresh on each start and the ids of the OCI stand-in's oci-config.json.
'use strict';
const crypto = require('crypto');
const path = require('path');

const schema = require(path.join(__dirname, '../src/main/resources/dynamodb-tables.json'));
const oci = require('./oci-config.json');
const env = process.env;

const call = (url, target, body) => fetch(url, {
  method: 'POST',
  headers: {
    'content-type': target.startsWith('DynamoDB') ? 'application/x-amz-json-1.0' : 'application/x-amz-json-1.1',
    'x-amz-target': target,
    'x-amz-date': new Date().toISOString().replace(/[-:]|\.\d+/g, ''),
    // dynalite wants a signature-shaped header; neither stand-in checks it.
    authorization: 'AWS4-HMAC-SHA256 Credential=local/20260101/us-east-1/dynamodb/aws4_request, SignedHeaders=host, Signature=0',
  },
  body: JSON.stringify(body),
}).then(async (res) => {
  const answer = await res.json();
  if (!res.ok) throw new Error(`${target}: ${JSON.stringify(answer)}`);
  return answer;
});
const dynamo = (action, body) => call(env.AWS_ENDPOINT_URL_DYNAMODB, `DynamoDB_20120810.${action}`, body);

// A JSON value as a DynamoDB attribute value
const attribute = (value) => {
  if (value === null) return { NULL: true };
  if (Array.isArray(value)) return { L: value.map(attribute) };
  switch (typeof value) {
    case 'string': return { S: value };
    case 'number': return { N: String(value) };
    case 'boolean': return { BOOL: value };
    default: return { M: Object.fromEntries(Object.entries(value).map(([k, v]) => [k, attribute(v)])) };
  }
};

async function waitFor(url) {
  for (let i = 0; i < 100; i++) {
    try { return await fetch(url, { method: 'POST' }); } catch { await new Promise((r) => setTimeout(r, 100)); }
  }
  throw new Error(`${url} does not answer`);
}

async function main() {
  await Promise.all([env.AWS_ENDPOINT_URL_DYNAMODB, env.AWS_ENDPOINT_URL_SECRETS_MANAGER, env.OCI_ENDPOINT].map(waitFor));

  for (const [TableName, key] of Object.entries(schema.tables)) {
    await dynamo('CreateTable', {
      TableName,
      KeySchema: [{ AttributeName: key, KeyType: 'HASH' }],
      AttributeDefinitions: [{ AttributeName: key, AttributeType: 'S' }],
      BillingMode: 'PAY_PER_REQUEST',
    });
  }
  for (const [TableName, items] of Object.entries(schema.items)) {
    for (const item of items) await dynamo('PutItem', { TableName, Item: attribute(item).M });
  }

  const { publicKey, privateKey } = crypto.generateKeyPairSync('rsa', {
    modulusLength: 2048,
    publicKeyEncoding: { type: 'spki', format: 'der' },
    privateKeyEncoding: { type: 'pkcs8', format: 'pem' },
  });
  const fingerprint = crypto.createHash('md5').update(publicKey).digest('hex').match(/../g).join(':');
  await call(env.AWS_ENDPOINT_URL_SECRETS_MANAGER, 'secretsmanager.CreateSecret', {
    Name: '/secret/oci-provider',
    SecretString: JSON.stringify({
      OCI_CREDENTIALS: JSON.stringify({
        OCI_TENANCY: oci.tenancyId, OCI_USER: oci.userId, OCI_FINGERPRINT: fingerprint, OCI_PRIVATE_KEY: privateKey,
      }),
      OCI_COMPARTMENT_ID: oci.compartmentId,
    }),
  });
}

main().catch((err) => { console.error(err.message); process.exit(1); });
