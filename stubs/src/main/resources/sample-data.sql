-- Stand-in for the host application: its sample data (projects, Jira servers and their credentials, test cases, users).
INSERT INTO generic_project (dtype, id, name) VALUES ('Project', 1, 'Web shop'), ('Project', 2, 'Back office');

-- The Jira server stand-in listens on port 8089 and knows these credentials; server 3 has none.
INSERT INTO bug_tracker (id, name, url, kind) VALUES
  (1, 'jira', 'http://localhost:8089', 'jira.rest'),
  (2, 'jira-cloud', 'http://localhost:8089', 'jira.cloud'),
  (3, 'jira-no-credentials', 'http://localhost:8089', 'jira.rest');
INSERT INTO stored_credentials (id, server_id, protocol, username, password) VALUES (1, 1, 'BASIC_AUTH', 'jira-admin', 'jira-secret');
INSERT INTO stored_credentials (id, server_id, protocol, consumer_key, consumer_secret, token, token_secret)
  VALUES (2, 2, 'OAUTH_1A', 'tm-consumer', 'tm-consumer-secret', 'tm-token', 'tm-token-secret');

INSERT INTO automated_test (id, name, full_label) VALUES (1, 'CheckoutTest', 'shop-automation/src/test/java/CheckoutTest.java');

INSERT INTO test_case (id, name, reference, project_id, kind, source_code_repository_url, automated_test_id, last_modified_on) VALUES
  (1, 'Log in', 'TC-1', 1, 'STANDARD', NULL, NULL, TIMESTAMP '2024-01-10 09:00:00'),
  (2, 'Search a product', 'TC-2', 1, 'GHERKIN', 'http://localhost/scm/shop-features/search.feature', NULL, TIMESTAMP '2024-01-10 09:00:00'),
  (3, 'Check out', 'TC-3', 1, 'STANDARD', NULL, 1, TIMESTAMP '2024-01-10 09:00:00'),
  (4, 'Log out', 'TC-4', 1, 'STANDARD', NULL, NULL, TIMESTAMP '2024-01-10 09:00:00');

INSERT INTO automation_request (id, test_case_id, request_status, automation_priority) VALUES
  (1, 1, 'TRANSMITTED', 1),
  (2, 2, 'TRANSMITTED', 2),
  (3, 3, 'TRANSMITTED', 3);

INSERT INTO core_user (id, login, active) VALUES (1, 'admin', TRUE), (2, 'tester', TRUE), (3, 'former', FALSE);
INSERT INTO core_user_projects (user_id, projects_id) VALUES (1, 1), (1, 2), (2, 1), (3, 2);

ALTER TABLE generic_project ALTER COLUMN id RESTART WITH 100;
ALTER TABLE bug_tracker ALTER COLUMN id RESTART WITH 100;
ALTER TABLE stored_credentials ALTER COLUMN id RESTART WITH 100;
ALTER TABLE automated_test ALTER COLUMN id RESTART WITH 100;
ALTER TABLE test_case ALTER COLUMN id RESTART WITH 100;
ALTER TABLE automation_request ALTER COLUMN id RESTART WITH 100;
ALTER TABLE core_user ALTER COLUMN id RESTART WITH 100;
