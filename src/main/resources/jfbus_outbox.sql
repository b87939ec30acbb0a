CREATE TABLE IF NOT EXISTS jfbus_outbox (
    id SERIAL PRIMARY KEY,
    namespace VARCHAR(255) NOT NULL,
    topic VARCHAR(255) NOT NULL,
    event_key VARCHAR(255),
    payload TEXT NOT NULL,
    tenant VARCHAR(255)
)
