// Stand-in for AWS Secrets Manager, for this service's tests and local runs. It keeps its secrets in
// memory and answers CreateSecret and GetSecretValue over the AWS JSON protocol; it checks no
// signatures. Run: node stubs/secretsmanager.js   (port: env SECRETS_PORT, default 4566, on 127.0.0.1)
'use strict';
const http = require('http');
const crypto = require('crypto');

const PORT = Number(process.env.SECRETS_PORT || 4566);
const secrets = new Map();

const actions = {
  CreateSecret({ Name, SecretString }) {
    if (secrets.has(Name)) return [400, { __type: 'ResourceExistsException', message: `The secret ${Name} already exists.` }];
    const secret = { ARN: `arn:aws:secretsmanager:us-east-1:000000000000:secret:${Name}`, Name, VersionId: crypto.randomUUID(),
      SecretString, CreatedDate: Date.now() / 1000 };
    secrets.set(Name, secret);
    return [200, { ARN: secret.ARN, Name, VersionId: secret.VersionId }];
  },
  GetSecretValue({ SecretId }) {
    const secret = secrets.get(SecretId);
    if (!secret) return [400, { __type: 'ResourceNotFoundException', message: "Secrets Manager can't find the specified secret." }];
    return [200, { ...secret, VersionStages: ['AWSCURRENT'] }];
  },
};

http.createServer((req, res) => {
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    const action = String(req.headers['x-amz-target'] || '').replace(/^secretsmanager\./, '');
    let [status, body] = [400, { __type: 'UnknownOperationException', message: `Unknown operation ${action}` }];
    try {
      if (actions[action]) [status, body] = actions[action](JSON.parse(text || '{}'));
    } catch (err) {
      [status, body] = [400, { __type: 'SerializationException', message: err.message }];
    }
    console.log(`${action} -> ${status}`);
    res.writeHead(status, { 'content-type': 'application/x-amz-json-1.1' }).end(JSON.stringify(body));
  });
}).listen(PORT, '127.0.0.1', () => console.log(`Secrets Manager stub listening on http://127.0.0.1:${PORT}`));
