-- An app's main.lua: hands its analytics calls to the plug-in.
local amplitude = require "plugin.amplitude"

local function listener(event)
	print(event.name .. " " .. event.phase .. " " .. event.type)
end

amplitude.init{ apiKey = "example-api-key", userId = "player-7", listener = listener }

amplitude.logEvent{ name = "level_complete", properties = { { key = "level", value = "3" }, { key = "stars", value = "2" } } }
amplitude.logPurchase{ productName = "coins", amount = 0.99, quantity = 3 }
amplitude.setUserProperties{ { key = "class", value = "mage" }, { key = "age", value = 31 } }
amplitude.setUserProperty{ key = "level", value = 3 }
amplitude.setUserPropertyOnce{ key = "first_level", value = "forest" }
amplitude.addUserProperty{ key = "gold", value = 25 }
amplitude.unsetUserProperty{ "guild" }

local ok, message = pcall(amplitude.addUserProperty, { key = "gold", value = "lots" })
print(message)
