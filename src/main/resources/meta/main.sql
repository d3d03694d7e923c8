-- Tables of the sample database "main" (dbconfig.yml), run once when the database is created.
CREATE TABLE IF NOT EXISTS t_demo (
	demo_id bigserial PRIMARY KEY,
	name varchar(50) NOT NULL,
	status integer NOT NULL DEFAULT 1,
	create_time timestamp DEFAULT CURRENT_TIMESTAMP
);
INSERT INTO t_demo (name, status) VALUES ('apple', 1), ('banana', 1), ('cherry', 0);
