-- The framework's own host agent. Its manifests come with a host agent build.
INSERT INTO MeApplication (APPLICATION_NAME) VALUES ('ME Agent Framework');
INSERT INTO MeApplicationAgent (ME_APPLICATION_ID, APPLICATION_AGENT_NAME, APPLICATION_AGENT_UUID, AGENT_METADATA_FILE, SERVER_METADATA_FILE)
    SELECT ME_APPLICATION_ID, 'MeHostAgent', CAST(RANDOM_UUID() AS VARCHAR), '/conf/MEAgentFramework/mehostagent-agent-metadata.json',
        '/conf/MEAgentFramework/mehostagent-server-metadata.json' FROM MeApplication WHERE APPLICATION_NAME = 'ME Agent Framework';
INSERT INTO MeApplicationAgentMetadata (APPLICATION_AGENT_ID, APPLICATION_TAG_NAME, OS_TYPE, SYSTEM_ARCHITECTURE)
    SELECT APPLICATION_AGENT_ID, 'mehostagent-windows-x86', 'windows', 'x86' FROM MeApplicationAgent WHERE APPLICATION_AGENT_NAME = 'MeHostAgent';
INSERT INTO MeApplicationAgentMetadata (APPLICATION_AGENT_ID, APPLICATION_TAG_NAME, OS_TYPE, SYSTEM_ARCHITECTURE)
    SELECT APPLICATION_AGENT_ID, 'mehostagent-windows-arm64', 'windows', 'ARM64' FROM MeApplicationAgent WHERE APPLICATION_AGENT_NAME = 'MeHostAgent';
INSERT INTO MeApplicationAgentMetadata (APPLICATION_AGENT_ID, APPLICATION_TAG_NAME, OS_TYPE)
    SELECT APPLICATION_AGENT_ID, 'mehostagent-linux', 'linux' FROM MeApplicationAgent WHERE APPLICATION_AGENT_NAME = 'MeHostAgent';
INSERT INTO MeApplicationAgentMetadata (APPLICATION_AGENT_ID, APPLICATION_TAG_NAME, OS_TYPE)
    SELECT APPLICATION_AGENT_ID, 'mehostagent-mac', 'mac' FROM MeApplicationAgent WHERE APPLICATION_AGENT_NAME = 'MeHostAgent';
