// Stand-in for Azure AD sign-in, for tests and the example only: a managed-identity token
// endpoint (the protocol the Azure SDK speaks when IDENTITY_ENDPOINT and IDENTITY_HEADER are set).
// It hands out unsigned JWTs that Azurite's "--oauth basic" accepts; it checks no identity.
// Usage: node aad-token-stub.js PORT TENANT_ID   (IDENTITY_HEADER must be set)
"use strict";
const http = require("http");

const port = Number(process.argv[2]);
const tenantId = process.argv[3];
const identityHeader = process.env.IDENTITY_HEADER;

function base64Url(value) {
  return Buffer.from(JSON.stringify(value)).toString("base64url");
}

http.createServer((req, res) => {
  const url = new URL(req.url, `http://${req.headers.host}`);
  const resource = url.searchParams.get("resource");
  if (req.method !== "GET" || req.headers["x-identity-header"] !== identityHeader || !resource) {
    res.writeHead(400, { "Content-Type": "application/json" });
    res.end(JSON.stringify({ error: "invalid_request" }));
    return;
  }
  const now = Math.floor(Date.now() / 1000);
  const expiresOn = now + 3600;
  const claims = {
    aud: resource,
    iss: `https://sts.windows.net/${tenantId}/`,
    iat: now - 60,
    nbf: now - 60,
    exp: expiresOn,
    appid: url.searchParams.get("client_id"),
    tid: tenantId,
  };
  const token = `${base64Url({ typ: "JWT", alg: "none" })}.${base64Url(claims)}.`;
  res.writeHead(200, { "Content-Type": "application/json" });
  res.end(JSON.stringify({
    access_token: token,
    expires_on: String(expiresOn),
    resource: resource,
    token_type: "Bearer",
  }));
}).listen(port, "127.0.0.1");
