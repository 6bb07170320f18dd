-- Auth provider: the client logs in with its plain password (SASL PLAIN), which is checked as
-- md5(password) in lower-case hex against the "md5" field of the user's entry in the "accounts"
-- store (<data_path>/<host>/accounts/<user>.dat), written there by the backend replacement.
local new_sasl = require "util.sasl".new;
local hashes = require "util.hashes";

local accounts = module:open_store("accounts");

local provider = {};

function provider.test_password(username, password)
	local account = accounts:get(username);
	if account and account.md5 and hashes.equals(hashes.md5(password, true), account.md5) then
		return true;
	end
	return nil, "Auth failed. Invalid username or password.";
end

function provider.user_exists(username)
	return accounts:get(username) ~= nil;
end

function provider.get_sasl_handler()
	return new_sasl(module.host, {
		plain_test = function(_, username, password)
			return provider.test_password(username, password), true;
		end
	});
end

module:provides("auth", provider);
