# The environment that points the service at the stand-ins that stubs/start.sh runs on this machine.
# Use it as: . stubs/env.sh
export AWS_ACCESS_KEY_ID=local AWS_SECRET_ACCESS_KEY=local
export AWS_ENDPOINT_URL_DYNAMODB=http://127.0.0.1:${DYNAMODB_PORT:-4567}
export AWS_ENDPOINT_URL_SECRETS_MANAGER=http://127.0.0.1:${SECRETS_PORT:-4566}
export OCI_ENDPOINT=http://127.0.0.1:${OCI_STUB_PORT:-4568}
# A failed OCI call is retried ten times; against the stand-ins a short wait between tries is enough.
export IO_TALTENOR_CLOUD_PROVISIONING_ATTEMPTDELAY=${IO_TALTENOR_CLOUD_PROVISIONING_ATTEMPTDELAY:-PT0.1S}
