// Stand-in for the OCI REST API (core, work requests, marketplace) used by this service's tests and local runs.
// It keeps all state in memory, serves every region on one port and does NOT check request signatures.
// Only the calls the service makes are answered; data (compartment, shapes, listing, agreements) comes from
// stubs/oci-config.json. Run: node stubs/oci.js   (port: env OCI_STUB_PORT, default 4568, on 127.0.0.1)
'use strict';
const http = require('http');
const crypto = require('crypto');
const { URL } = require('url');
const fs = require('fs');

const cfg = JSON.parse(fs.readFileSync(__dirname + '/oci-config.json', 'utf8'));
const PORT = Number(process.env.OCI_STUB_PORT || 4568);
const CORE = '/20160918', MKT = '/20181001';

const state = Object.fromEntries(['instances', 'vnics', 'vnicAttachments', 'privateIps', 'bootVolumes',
  'bootVolumeAttachments', 'publicIps', 'workRequests', 'backupPolicyAssignments', 'acceptedAgreements']
  .map((name) => [name, new Map()]));
const retryTokens = new Map(); // opc-retry-token -> public IP id
let nextPrivateIp = 2;
let nextPublicIp = 10;

// ---------- helpers ----------
class ApiError extends Error {
  constructor(status, code, message) { super(message); this.status = status; this.code = code; }
}
const fail = (status, code, message) => { throw new ApiError(status, code, message); };
const iso = () => new Date().toISOString();
const sha256 = (text) => crypto.createHash('sha256').update(text).digest('hex');
const ocid = (type, region = '') => `ocid1.${type}.oc1.${region}.${crypto.randomBytes(16).toString('hex')}`;
// "Abcd:US-ASHBURN-AD-1" -> "us-ashburn-1", "Abcd:EU-FRANKFURT-1-AD-1" -> "eu-frankfurt-1"
const regionOf = (ad) => String(ad || '').split(':').pop().toLowerCase().replace(/-ad-\d+$/, '').replace(/([a-z])$/, '$1-1');
const put = (table, record) => { state[table].set(record.id, record); return record; };
const all = (table) => [...state[table].values()];
const find = (table, id, what) => state[table].get(id) || fail(404, 'NotAuthorizedOrNotFound', `${what} ${id} not found`);
const need = (body, ...fields) => fields.forEach((f) => body[f] == null && fail(400, 'InvalidParameter', `${f} is required`));
// keep records whose fields equal every filter given in the query
const filter = (records, query, keys) => records.filter((r) => keys.every((k) => query[k] == null || r[k] === query[k]));
const ok = (body, headers = {}) => [200, body, headers];

// ---------- compute ----------
const shapeOf = (name) => cfg.shapes.find((s) => s.shape === name) || fail(400, 'InvalidParameter', `unknown shape ${name}`);
function shapeConfigFor(shape, requested) {
  const req = (shape.isFlexible && requested) || {};
  return {
    ocpus: req.ocpus ?? shape.ocpus,
    memoryInGBs: req.memoryInGBs ?? shape.memoryInGBs,
    // only a flexible shape can be burstable; a fixed one reports no baseline
    baselineOcpuUtilization: shape.isFlexible ? req.baselineOcpuUtilization ?? 'BASELINE_1_1' : undefined,
    processorDescription: shape.processorDescription,
  };
}
function liveInstance(id) {
  const inst = find('instances', id, 'Instance');
  if (inst.lifecycleState === 'TERMINATED') fail(409, 'IncorrectState', `Instance ${id} is TERMINATED`);
  return inst;
}

function launchInstance({ body }) {
  need(body, 'availabilityDomain', 'compartmentId', 'shape');
  const shape = shapeOf(body.shape);
  const vnicDetails = body.createVnicDetails || {};
  const subnetId = vnicDetails.subnetId ?? body.subnetId;
  if (!subnetId) fail(400, 'InvalidParameter', 'createVnicDetails.subnetId is required');
  const { availabilityDomain, compartmentId } = body;
  const region = regionOf(availabilityDomain), timeCreated = iso(), common = { availabilityDomain, compartmentId };
  const inst = put('instances', {
    id: ocid('instance', region), ...common, displayName: body.displayName ?? `instance-${timeCreated}`,
    imageId: body.imageId ?? body.sourceDetails?.imageId, shape: shape.shape, region, lifecycleState: 'RUNNING',
    metadata: body.metadata ?? {}, definedTags: body.definedTags ?? {}, freeformTags: body.freeformTags ?? {},
    timeCreated, shapeConfig: shapeConfigFor(shape, body.shapeConfig),
  });
  const vnic = put('vnics', {
    id: ocid('vnic', region), ...common, displayName: vnicDetails.displayName ?? inst.displayName, isPrimary: true,
    lifecycleState: 'AVAILABLE', privateIp: cfg.privateIpPrefix + nextPrivateIp++, subnetId,
    nsgIds: vnicDetails.nsgIds ?? [], timeCreated,
  });
  put('privateIps', { id: ocid('privateip', region), ipAddress: vnic.privateIp, subnetId, vnicId: vnic.id, ...common,
    displayName: vnic.displayName, isPrimary: true, timeCreated });
  put('vnicAttachments', { id: ocid('vnicattachment', region), instanceId: inst.id, vnicId: vnic.id, subnetId, ...common,
    lifecycleState: 'ATTACHED', timeCreated });
  const bootVolume = put('bootVolumes', { id: ocid('bootvolume', region), ...common, displayName: `${inst.displayName} (Boot Volume)`,
    sizeInGBs: shape.bootVolumeSizeInGBs ?? cfg.bootVolumeSizeInGBs ?? 50, imageId: inst.imageId,
    lifecycleState: 'AVAILABLE', timeCreated });
  put('bootVolumeAttachments', { id: ocid('bootvolumeattachment', region), bootVolumeId: bootVolume.id, instanceId: inst.id, ...common,
    lifecycleState: 'ATTACHED', timeCreated });
  const workRequest = put('workRequests', {
    id: ocid('coreservicesworkrequest', region), operationType: 'LaunchInstance', status: 'SUCCEEDED', compartmentId,
    percentComplete: 100, timeAccepted: timeCreated, timeStarted: timeCreated, timeFinished: iso(),
    resources: [{ entityType: 'instance', actionType: 'CREATED', identifier: inst.id, entityUri: `${CORE}/instances/${inst.id}` }],
  });
  return ok(inst, { 'opc-work-request-id': workRequest.id });
}

const ACTIONS = { STOP: 'STOPPED', SOFTSTOP: 'STOPPED', START: 'RUNNING', RESET: 'RUNNING', SOFTRESET: 'RUNNING' };
function instanceAction({ params, query }) {
  const inst = liveInstance(params.id);
  inst.lifecycleState = ACTIONS[String(query.action).toUpperCase()] ?? fail(400, 'InvalidParameter', `unknown action ${query.action}`);
  return ok(inst);
}

function updateInstance({ params, body }) {
  const inst = liveInstance(params.id);
  if (body.shape) {
    const shape = shapeOf(body.shape);
    inst.shape = shape.shape;
    inst.shapeConfig = shapeConfigFor(shape, body.shapeConfig);
  } else if (body.shapeConfig) {
    if (!shapeOf(inst.shape).isFlexible) fail(400, 'InvalidParameter', `shape ${inst.shape} is not flexible`);
    for (const k of ['ocpus', 'memoryInGBs', 'baselineOcpuUtilization']) {
      if (body.shapeConfig[k] != null) inst.shapeConfig[k] = body.shapeConfig[k];
    }
  }
  if (body.displayName != null) inst.displayName = body.displayName;
  inst.lifecycleState = 'RUNNING';
  return ok(inst);
}

function terminateInstance({ params, query }) {
  const inst = find('instances', params.id, 'Instance');
  inst.lifecycleState = 'TERMINATED';
  for (const att of filter(all('vnicAttachments'), { instanceId: inst.id, lifecycleState: 'ATTACHED' }, ['instanceId', 'lifecycleState'])) {
    att.lifecycleState = 'DETACHED';
    state.vnics.get(att.vnicId).lifecycleState = 'TERMINATED';
    for (const priv of filter(all('privateIps'), { vnicId: att.vnicId }, ['vnicId'])) {
      for (const ip of filter(all('publicIps'), { privateIpId: priv.id }, ['privateIpId'])) {
        if (ip.lifetime === 'EPHEMERAL') state.publicIps.delete(ip.id); else unassign(ip);
      }
      state.privateIps.delete(priv.id);
    }
  }
  for (const att of filter(all('bootVolumeAttachments'), { instanceId: inst.id, lifecycleState: 'ATTACHED' }, ['instanceId', 'lifecycleState'])) {
    att.lifecycleState = 'DETACHED';
    if (query.preserveBootVolume !== 'true') state.bootVolumes.get(att.bootVolumeId).lifecycleState = 'TERMINATED';
  }
  return [204];
}

function listShapes({ query }) {
  if (query.compartmentId !== cfg.compartmentId) return ok([]);
  return ok(cfg.shapes.map(({ shape, isFlexible, ocpus, memoryInGBs, processorDescription }) =>
    ({ shape, isFlexible, ocpus, memoryInGBs, processorDescription })));
}

function listResourceVersions({ params }) {
  const { catalogListingId, resourceVersions } = cfg.listing;
  if (params.listingId !== catalogListingId) fail(404, 'NotAuthorizedOrNotFound', `Listing ${params.listingId} not found`);
  return ok(resourceVersions.map((v) => ({ listingId: catalogListingId, listingResourceId: v.imageId,
    listingResourceVersion: v.version, timePublished: v.timePublished ?? null })));
}

function getImage({ params }) {
  const v = cfg.listing.resourceVersions.find((r) => r.imageId === params.id)
    || fail(404, 'NotAuthorizedOrNotFound', `Image ${params.id} not found`);
  return ok({ id: v.imageId, displayName: v.displayName ?? v.version, compartmentId: cfg.compartmentId,
    lifecycleState: v.imageState, operatingSystem: 'Linux', timeCreated: v.timePublished ?? null });
}

// ---------- virtual network ----------
const publicIpOf = (privateIpId) => all('publicIps').find((ip) => ip.privateIpId === privateIpId);
function getVnic({ params }) {
  const vnic = find('vnics', params.id, 'Vnic');
  const primary = all('privateIps').find((p) => p.vnicId === vnic.id && p.isPrimary);
  return ok({ ...vnic, publicIp: (primary && publicIpOf(primary.id)?.ipAddress) ?? null });
}

function assign(ip, priv) {
  const other = publicIpOf(priv.id);
  if (other && other.id !== ip.id) fail(409, 'Conflict', `PrivateIp ${priv.id} already has public IP ${other.ipAddress}`);
  Object.assign(ip, { lifecycleState: 'ASSIGNED', privateIpId: priv.id, assignedEntityId: priv.id, assignedEntityType: 'PRIVATE_IP' });
}
function unassign(ip) {
  ip.lifecycleState = 'AVAILABLE';
  delete ip.privateIpId; delete ip.assignedEntityId; delete ip.assignedEntityType;
}

function createPublicIp({ body, headers }) {
  const token = headers['opc-retry-token'];
  if (token && state.publicIps.has(retryTokens.get(token))) return ok(state.publicIps.get(retryTokens.get(token)));
  need(body, 'compartmentId', 'lifetime');
  if (!['RESERVED', 'EPHEMERAL'].includes(body.lifetime)) fail(400, 'InvalidParameter', `unknown lifetime ${body.lifetime}`);
  const priv = body.privateIpId ? find('privateIps', body.privateIpId, 'PrivateIp') : null;
  if (body.lifetime === 'EPHEMERAL' && !priv) fail(400, 'InvalidParameter', 'an EPHEMERAL public IP needs privateIpId');
  if (nextPublicIp > 254) fail(400, 'LimitExceeded', `no addresses left in ${cfg.availableIpRange}0/24`);
  const ip = put('publicIps', {
    id: ocid('publicip', priv ? regionOf(priv.availabilityDomain) : ''), ipAddress: cfg.availableIpRange + nextPublicIp++,
    displayName: body.displayName ?? null, compartmentId: body.compartmentId, lifetime: body.lifetime,
    lifecycleState: 'AVAILABLE', scope: 'REGION', timeCreated: iso(),
  });
  if (priv) assign(ip, priv);
  if (token) retryTokens.set(token, ip.id);
  return ok(ip);
}

function updatePublicIp({ params, body }) {
  const ip = find('publicIps', params.id, 'PublicIp');
  if (body.privateIpId === '') unassign(ip);
  else if (body.privateIpId) assign(ip, find('privateIps', body.privateIpId, 'PrivateIp'));
  if (body.displayName != null) ip.displayName = body.displayName;
  return ok(ip);
}

function getPublicIpByIpAddress({ body }) {
  need(body, 'ipAddress');
  return ok(all('publicIps').find((ip) => ip.ipAddress === body.ipAddress)
    || fail(404, 'NotAuthorizedOrNotFound', `PublicIp ${body.ipAddress} not found`));
}

// ---------- block storage ----------
function createBackupPolicyAssignment({ body }) {
  need(body, 'assetId', 'policyId');
  const volume = find('bootVolumes', body.assetId, 'BootVolume');
  return ok(put('backupPolicyAssignments', { id: ocid('volumebackuppolicyassignment', regionOf(volume.availabilityDomain)),
    assetId: volume.id, policyId: body.policyId, timeCreated: iso() }));
}

// ---------- marketplace ----------
function checkPackage(listingId, packageVersion) {
  if (listingId !== cfg.listing.listingId) fail(404, 'NotAuthorizedOrNotFound', `Listing ${listingId} not found`);
  if (!cfg.listing.resourceVersions.some((v) => v.version === packageVersion)) {
    fail(404, 'NotAuthorizedOrNotFound', `Package ${packageVersion} of listing ${listingId} not found`);
  }
}
const agreementOf = (id) => cfg.agreements.find((a) => a.id === id) || fail(404, 'NotAuthorizedOrNotFound', `Agreement ${id} not found`);
const summary = (a) => ({ id: a.id, contentUrl: a.contentUrl, prompt: a.prompt, author: 'PARTNER' });
const signatureOf = (agreementId, packageVersion, compartmentId) => sha256(`${agreementId}:${packageVersion}:${compartmentId}`);

function getAgreement({ params, query }) {
  checkPackage(params.listingId, params.packageVersion);
  const compartmentId = query.compartmentId ?? cfg.compartmentId;
  return ok({ ...summary(agreementOf(params.agreementId)), compartmentId,
    signature: signatureOf(params.agreementId, params.packageVersion, compartmentId) });
}

function createAcceptedAgreement({ body }) {
  need(body, 'compartmentId', 'listingId', 'packageVersion', 'agreementId', 'signature');
  checkPackage(body.listingId, body.packageVersion);
  agreementOf(body.agreementId);
  if (body.signature !== signatureOf(body.agreementId, body.packageVersion, body.compartmentId)) {
    fail(400, 'InvalidParameter', 'signature does not match');
  }
  const { compartmentId, listingId, packageVersion, agreementId } = body;
  return ok(put('acceptedAgreements', { id: ocid('mktpacceptedagreement'), compartmentId, listingId, packageVersion, agreementId,
    displayName: body.displayName ?? `${listingId}-${packageVersion}`, timeAccepted: iso() }));
}

// ---------- routes ----------
const routes = [
  ['POST', `${CORE}/instances`, launchInstance],
  ['GET', `${CORE}/instances/:id`, ({ params }) => ok(find('instances', params.id, 'Instance'))],
  ['POST', `${CORE}/instances/:id`, instanceAction],
  ['PUT', `${CORE}/instances/:id`, updateInstance],
  ['DELETE', `${CORE}/instances/:id`, terminateInstance],
  ['GET', `${CORE}/vnicAttachments`, ({ query }) => ok(filter(all('vnicAttachments'), { ...query, lifecycleState: 'ATTACHED' },
    ['compartmentId', 'instanceId', 'availabilityDomain', 'vnicId', 'lifecycleState']))],
  ['GET', `${CORE}/vnics/:id`, getVnic],
  ['GET', `${CORE}/privateIps`, ({ query }) => ok(filter(all('privateIps'), query, ['ipAddress', 'subnetId', 'vnicId']))],
  ['GET', `${CORE}/bootVolumeAttachments`, ({ query }) => ok(filter(all('bootVolumeAttachments'), { ...query, lifecycleState: 'ATTACHED' },
    ['availabilityDomain', 'compartmentId', 'instanceId', 'bootVolumeId', 'lifecycleState']))],
  ['GET', `${CORE}/bootVolumes/:id`, ({ params }) => ok(find('bootVolumes', params.id, 'BootVolume'))],
  ['POST', `${CORE}/publicIps`, createPublicIp],
  ['POST', `${CORE}/publicIps/actions/getByIpAddress`, getPublicIpByIpAddress],
  ['PUT', `${CORE}/publicIps/:id`, updatePublicIp],
  ['DELETE', `${CORE}/publicIps/:id`, ({ params }) => { find('publicIps', params.id, 'PublicIp'); state.publicIps.delete(params.id); return [204]; }],
  ['GET', `${CORE}/shapes`, listShapes],
  ['GET', `${CORE}/appCatalogListings/:listingId/resourceVersions`, listResourceVersions],
  ['GET', `${CORE}/images/:id`, getImage],
  ['POST', `${CORE}/volumeBackupPolicyAssignments`, createBackupPolicyAssignment],
  ['GET', `${CORE}/volumeBackupPolicyAssignments`, ({ query }) => ok(filter(all('backupPolicyAssignments'), query, ['assetId']))],
  ['GET', `${CORE}/workRequests/:id`, ({ params }) => ok(find('workRequests', params.id, 'WorkRequest'))],
  ['GET', `${MKT}/listings/:listingId/packages/:packageVersion/agreements`, ({ params }) => {
    checkPackage(params.listingId, params.packageVersion);
    return ok(cfg.agreements.map(summary));
  }],
  ['GET', `${MKT}/listings/:listingId/packages/:packageVersion/agreements/:agreementId`, getAgreement],
  ['GET', `${MKT}/acceptedAgreements`, ({ query }) => ok(filter(all('acceptedAgreements'), { ...query, id: query.acceptedAgreementId },
    ['compartmentId', 'listingId', 'packageVersion', 'displayName', 'id']))],
  ['POST', `${MKT}/acceptedAgreements`, createAcceptedAgreement],
].map(([method, pattern, handler]) =>
  [method, new RegExp(`^${pattern.replace(/:(\w+)/g, '(?<$1>[^/]+)')}$`), handler]);

function route(method, path) {
  for (const [m, re, handler] of routes) {
    const match = m === method && re.exec(path);
    if (match) return { handler, params: Object.fromEntries(Object.entries(match.groups || {}).map(([k, v]) => [k, decodeURIComponent(v)])) };
  }
  return null;
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const path = url.pathname.replace(/\/+$/, '') || '/';
    const query = Object.fromEntries(url.searchParams);
    const requestId = req.headers['opc-request-id'] || crypto.randomBytes(16).toString('hex').toUpperCase();
    let status, body, headers = {};
    try {
      const found = route(req.method, path);
      if (!found) {
        console.log(`!!!!! UNKNOWN ROUTE: ${req.method} ${path}${url.search} !!!!!`);
        fail(404, 'NotFound', `no route for ${req.method} ${path}`);
      }
      const text = Buffer.concat(chunks).toString('utf8');
      let parsed = {};
      try { parsed = text ? JSON.parse(text) : {}; } catch { fail(400, 'InvalidParameter', 'request body is not valid JSON'); }
      [status, body, headers = {}] = found.handler({ params: found.params, query, body: parsed, headers: req.headers });
    } catch (err) {
      if (!(err instanceof ApiError)) console.error(err);
      [status, body] = err instanceof ApiError ? [err.status, { code: err.code, message: err.message }]
        : [500, { code: 'InternalServerError', message: String(err.message) }];
    }
    const json = body === undefined ? '' : JSON.stringify(body);
    const out = { 'opc-request-id': requestId, ...headers };
    if (json) out['content-type'] = 'application/json';
    if (json && status === 200 && !Array.isArray(body)) out.etag = sha256(json).slice(0, 32);
    console.log(`${req.method} ${path}${url.search} -> ${status}`);
    res.writeHead(status, out).end(json);
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`OCI stub listening on http://127.0.0.1:${PORT}`));
